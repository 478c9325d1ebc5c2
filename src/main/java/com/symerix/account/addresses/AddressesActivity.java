/*
 * Lists the customer's saved addresses in two tabs, a detail view of the selected address and a
 * list of all of them, and opens the editor to edit or add. Each onResume shows a cancellable
 * progress dialog and starts a GET request, so returning from the editor reloads the data. The
 * response listener parses address_books, selects the default entry and calls updateView, which
 * fills both fragments and sets addressCount. The header button's label and action depend on the
 * current tab, whether addresses exist, and the limit of three.
 */
package com.symerix.account.addresses;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.symerix.BaseSymerixActivity;
import com.symerix.R;
import com.symerix.utils.tabs.CustomViewPager;
import com.symerix.utils.tabs.SlidingTabLayout;
import com.symerix.utils.tabs.TabColorizer;
import com.symerix.volley.HeaderJsonRequest;
import com.symerix.volley.VolleySingleton;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressesActivity extends BaseSymerixActivity {
    private ActionBar actionBar;
    private AddressTabsAdapter pagerAdapter;
    private AddressDetailFragment detailFragment;
    private AddressListFragment addressListView;
    private SlidingTabLayout tabLayout;
    ProgressDialog progressDialog;

    CustomViewPager viewPager;
    private TextView alertView;
    TextView editButton;

    /**
     * Set only by parseAddresses; null before the first response.
     */
    ArrayList<Address> addresses;
    /**
     * Index into addresses of the entry shown in the detail tab and sent to the editor.
     */
    int selectedIndex;
    /**
     * An add attempt with this many addresses already shows an error toast instead of the editor.
     */
    private final int maxAddresses = 3;
    /**
     * Only updateView sets this, after each load (0 when the list is empty). While it is -1,
     * nothing has loaded yet and the add branch of the header button does nothing.
     */
    int addressCount = -1;

    /**
     * Volley delivers this on the main thread. A result with error true shows its description and
     * clears the list through an empty array. Otherwise address_books is parsed. A missing result,
     * response or address_books object throws inside the try, so the dialog closes, the
     * unexpected-error toast shows, and the previous list stays.
     */
    private final Response.Listener<JSONObject> responseListener =  new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            if (progressDialog != null && progressDialog.isShowing()){
                progressDialog.dismiss();
            }
            JSONArray data;
            try {
                if (response.optJSONObject("result")
                        .optBoolean("error")) {
                    showToast(response.optJSONObject("result")
                            .optString("description"));
                    // The empty array makes updateView show the empty alert and set addressCount
                    // to 0.
                    parseAddresses(new JSONArray());
                }else{
                    data = response.optJSONObject("response")
                            .optJSONArray("address_books");
                    parseAddresses(data);
                }
            }catch (Exception e){
                if (progressDialog != null && progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                showToast(getString(R.string.comm_unexpected_error));
            }
        }
    };

    /**
     * On a network or HTTP failure the dialog closes and a generic toast shows; the current list
     * and view stay unchanged.
     */
    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            if (progressDialog != null && progressDialog.isShowing()){
                progressDialog.dismiss();
            }
            showToast(getString(R.string.comm_generic_error));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addresses);


        //ActionBar
        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle(getString(R.string.address_subtitle));

        alertView = (TextView)findViewById(R.id.tv_address_alert);
        editButton = (TextView)findViewById(R.id.tv_address_new_edit);
        editButton.setText(getString(R.string.address_edit));
        // Page 0 with at least one address edits the selected one. Otherwise, once a load has
        // finished, a tap adds while fewer than maxAddresses exist: with 2 addresses the editor
        // opens, with 3 the max-error toast shows. Before the first load, addressCount is -1 and a
        // tap does nothing.
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                if (viewPager.getCurrentItem() == 0
                        && addresses != null
                        && addresses.size() > 0){
                    Intent intent = new Intent().setClass(AddressesActivity.this , AddressEditorActivity.class);
                    // The Address reaches the editor as a Serializable extra.
                    intent.putExtra("address", addresses.get(selectedIndex));
                    // edit mode
                    intent.putExtra("mode", 1);
                    startActivity(intent);
                    overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);

                }else if(addressCount >= 0) {
                    if(addressCount < maxAddresses) {
                        Intent intent = new Intent().setClass(AddressesActivity.this, AddressEditorActivity.class);
                        // new address mode
                        intent.putExtra("mode", 0);
                        startActivity(intent);
                        overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
                    }else{
                        Toast.makeText(AddressesActivity.this, getString(R.string.address_max_error) , Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // After recreation the pager shows the restored fragments, so reuse those instances.
        if (savedInstanceState != null && getSupportFragmentManager().getFragments() != null) {
            for (Fragment f : getSupportFragmentManager().getFragments()) {
                if (f instanceof AddressDetailFragment) {
                    detailFragment = (AddressDetailFragment) f;
                } else if (f instanceof AddressListFragment) {
                    addressListView = (AddressListFragment) f;
                }
            }
        }
        // Without restored instances, the detail fragment starts with no address and the default
        // notice enabled.
        if (detailFragment == null) {
            detailFragment = AddressDetailFragment.newInstance(null, true);
        }
        if (addressListView == null) {
            addressListView = new AddressListFragment();
        }

        pagerAdapter = new AddressTabsAdapter(this, getSupportFragmentManager(), detailFragment, addressListView);
        viewPager = (CustomViewPager) findViewById(R.id.addresses_viewpager);
        viewPager.setAdapter(pagerAdapter);
        // A limit this high keeps the fragments passed to the adapter alive with their views, and
        // updateView needs that because it calls detailFragment.setAddress directly.
        viewPager.setOffscreenPageLimit(10);
        tabLayout = (SlidingTabLayout) findViewById(R.id.addresses_sliding_tabs);
        tabLayout.setDistributeEvenly(true);
        tabLayout.setSelectedTextColor(getResources().getColor(R.color.Pink1));
        tabLayout.setCustomTabColorizer(new TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return getResources().getColor(R.color.Pink5);
            }
        });
        tabLayout.setViewPager(viewPager);
        tabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int i) {
                // Mirrors the click handler: edit only on page 0 with addresses, add otherwise.
                if (i==0
                        && addresses != null
                        && addresses.size() > 0){
                    editButton.setText(getString(R.string.address_edit));
                }else{
                    editButton.setText(getString(R.string.address_add_new));
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

    }

    @Override
    protected void onResume(){
        super.onResume();
        // A dialog left from an earlier resume is closed before a new one is made, so dialogs
        // never stack.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.address_loading));
        progressDialog.setCancelable(true);
        // Cancelling the loading dialog, for example with back, leaves the screen with the reverse
        // transition.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                AddressesActivity.this.finish();
                AddressesActivity.this.overridePendingTransition(
                        R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
            }
        });
        progressDialog.show();
        // Reloading on every resume picks up changes made in the editor.
        loadAddresses();
    }

    @Override
    public void onBackPressed() {
        finish();
        this.overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
    }

    /**
     * Hides the cart and chat actions on this screen.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.findItem(R.id.action_cart).setVisible(false);
        menu.findItem(R.id.action_chat).setVisible(false);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // No break: after finishing, control falls into default, so the superclass still
            // handles the item and supplies the return value.
            case android.R.id.home:
                finish();
                this.overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Shows either the tabs with data or the empty alert. Requires selectedIndex to be within
     * addresses. With addresses the button reads edit on the first page, as a tap there edits. In
     * the empty case it reads add, and addressCount becomes 0 so that add opens the editor.
     */
    void updateView(){
        if (addresses != null
                && addresses.size() > 0){
            // Uses the current page so the label stays right when a reload finishes while the list
            // tab is shown.
            editButton.setText(getString(viewPager.getCurrentItem() == 0 ? R.string.address_edit : R.string.address_add_new));
            alertView.setVisibility(View.GONE);
            viewPager.setVisibility(View.VISIBLE);
            tabLayout.setVisibility(View.VISIBLE);
            detailFragment.setAddress(addresses.get(selectedIndex));
            addressListView.setAddresses(addresses);
            // The add limit in the click handler counts from this value.
            addressCount = addresses.size();
        }else{
            editButton.setText(getString(R.string.address_add_new));
            alertView.setVisibility(View.VISIBLE);
            viewPager.setVisibility(View.GONE);
            tabLayout.setVisibility(View.GONE);
            alertView.setText("\u26a0 " + getString(R.string.address_empty));
            addressCount = 0;
        }

    }

    void loadAddresses(){
        // Cancelling by tag first drops a load still in flight, so only the newest request reaches
        // the listeners.
        VolleySingleton.getInstance(this).getRequestQueue().cancelAll("loadAddresses");
        HeaderJsonRequest headerJsonRequest = new HeaderJsonRequest(this, Request.Method.GET,
                "https://api.shop.example/v1/wscustomer/addresses", null,
                null, responseListener, errorListener);
        // The tag must match the one cancelled above.
        headerJsonRequest.setTag("loadAddresses");
        VolleySingleton.getInstance(this).getRequestQueue().add(headerJsonRequest);
    }

    /**
     * Long toast, used for server and communication messages.
     */
    private void showToast(String message){
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Replaces the list and resets the selection. If several entries are flagged default, the last
     * one wins; with none flagged, index 0 is used. A malformed element throws before updateView,
     * leaving addresses and the selection as they were.
     */
    private void parseAddresses(JSONArray data) throws JSONException {
        ArrayList<Address> parsed = new ArrayList<>();
        int selected = 0;
        for (int i = 0; i < data.length(); i++) {
            JSONObject datum = data.getJSONObject(i);
            parsed.add(Address.fromJson(datum));
            if (parsed.get(i).isDefault()) {
                selected = i;
            }
        }
        addresses = parsed;
        selectedIndex = selected;
        updateView();
    }

}
