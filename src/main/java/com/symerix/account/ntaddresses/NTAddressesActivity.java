/*
 * Shows the customer's addresses in a two-tab pager and reloads them from the server each time the
 * activity resumes. onResume shows a cancellable progress dialog and calls loadAddresses, which
 * queues a tagged GET request. successListener passes the returned array to parseAddresses, which
 * puts default addresses first and hands the list to showAddressesOrEmpty. That method switches
 * between the pager and an empty-state alert and sets addressCount. The add button reads
 * addressCount and the list to decide whether to reopen an incomplete single address, create a new
 * one or refuse past the limit.
 */
package com.symerix.account.ntaddresses;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.symerix.BaseSymerixActivity;
import com.symerix.R;
import com.symerix.account.addresses.Address;
import com.symerix.account.addresses.AddressEditorActivity;
import com.symerix.account.addresses.AddressListFragment;
import com.symerix.account.invoices.InvoiceAddressesFragment;
import com.symerix.utils.tabs.CustomViewPager;
import com.symerix.utils.tabs.SlidingTabLayout;
import com.symerix.utils.tabs.TabColorizer;
import com.symerix.volley.HeaderJsonRequest;
import com.symerix.volley.VolleySingleton;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NTAddressesActivity extends BaseSymerixActivity {

    //Tabs
    private SlidingTabLayout tabLayout;
    CustomViewPager viewPager;
    private NTAddressesPagerAdapter pagerAdapter;

    InvoiceAddressesFragment invoicesFragment;
    private AddressListFragment addressesFragment;
    private TextView alertText;

    private ActionBar actionBar;
    /**
     * Limit compared with addressCount: with 3 loaded addresses, 3 < 3 is false, so add shows the
     * max error toast instead of opening the editor.
     */
    private final int maxAddresses = 3;

    /**
     * Is -1 until a load finds addresses and again after an empty one; -1 counts as below the
     * limit, so add opens the editor while there is no shipping address.
     */
    int addressCount = -1;

    //Addresses
    ArrayList<Address> addresses;

    //Progress dialog
    ProgressDialog progressDialog;

    //New Address Button
    private TextView addNewButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ntaddresses);

        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle(getString(R.string.address_subtitle));


        alertText = (TextView) findViewById(R.id.tv_ntaddress_alert);

        addNewButton = (TextView) findViewById(R.id.tv_ntaddress_new);
        addNewButton.setText(getString(R.string.address_add_new));
        // On the second tab, when shipping addresses exist, the invoice fragment opens its own
        // editor and the address limit is not checked.
        addNewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tab 0 is the shipping list. This relies on the adapter keeping that page at
                // position 0. Without shipping addresses the tabs are hidden, so add creates a
                // shipping address too.
                if (viewPager.getCurrentItem() == 0 || addresses == null || addresses.size() == 0) {

                    // addressCount counts every loaded address, so 2 loaded gives 2 < 3 and the
                    // editor opens.
                    if (addressCount < maxAddresses) {
                        // A lone address that fails isValid(false) goes back to the editor with
                        // mode 1 rather than a second one being created; box_enabled follows
                        // whether it is the default.
                        if (addresses != null && addresses.size() == 1 && !addresses.get(0).isValid(false)) {
                            Intent intent = new Intent().setClass(NTAddressesActivity.this, AddressEditorActivity.class);
                            intent.putExtra("address", addresses.get(0));
                            intent.putExtra("box_enabled", addresses.get(0).isDefault());
                            intent.putExtra("mode", 1);

                            startActivity(intent);
                            overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
                        } else {
                            // Every other case starts the editor with mode 0 and no address extra.
                            Intent intent = new Intent().setClass(NTAddressesActivity.this, AddressEditorActivity.class);
                            intent.putExtra("mode", 0);

                            startActivity(intent);
                            overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
                        }
                    } else
                        Toast.makeText(NTAddressesActivity.this, getString(R.string.address_max_error), Toast.LENGTH_SHORT).show();
                } else
                    invoicesFragment.openAddressEditor();
            }
        });

        // These exact instances are handed to the adapter, which returns them from getItem, so
        // later calls on addressesFragment reach the page that is shown.
        invoicesFragment = InvoiceAddressesFragment.newInstance(false);
        addressesFragment = new AddressListFragment();

        pagerAdapter = new NTAddressesPagerAdapter(this, getSupportFragmentManager(), addressesFragment, invoicesFragment);

        viewPager = (CustomViewPager) findViewById(R.id.ntaddresses_viewpager);
        viewPager.setAdapter(pagerAdapter);
        // The adapter has only two pages, so this limit covers both of them.
        viewPager.setOffscreenPageLimit(10);

        tabLayout = (SlidingTabLayout) findViewById(R.id.ntaddresses_sliding_tabs);
        tabLayout.setDistributeEvenly(true);
        tabLayout.setSelectedTextColor(getResources().getColor(R.color.Pink1));

        // Every tab gets the same indicator colour, whatever its position.
        tabLayout.setCustomTabColorizer(new TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return getResources().getColor(R.color.Pink5);
            }
        });

        tabLayout.setViewPager(viewPager);
        // All three callbacks are empty, so page changes trigger nothing here.
        tabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int position) {
            }
        });


    }

    /**
     * Because loading runs on every resume, returning from AddressEditorActivity shows the edited
     * list.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // A dialog left showing from an earlier resume is dismissed before the field is replaced,
        // so it does not stay on screen with nothing left to close it.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.address_loading));
        progressDialog.setCancelable(true);
        // Cancelling the load leaves the screen entirely instead of showing a list that never
        // arrived.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
                overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
            }
        });

        progressDialog.show();
        loadAddresses();
    }



    /**
     * Closes with the reversed transition instead of calling super.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The menu itself comes from the base class; this screen only hides the cart and chat
        // items.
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
            // After finishing, the call still falls through to super.onOptionsItemSelected.
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * With no addresses, both the pager and the tabs are hidden, so the invoice tab cannot be
     * reached either. Both branches update addressCount.
     */
    void showAddressesOrEmpty() {
        if (addresses != null && addresses.size() > 0) {
            alertText.setVisibility(View.GONE);
            viewPager.setVisibility(View.VISIBLE);
            tabLayout.setVisibility(View.VISIBLE);
            // The list fragment is only updated when there are addresses; on an empty result it
            // keeps its old list but stays hidden.
            addressesFragment.setAddresses(addresses);
            addressCount = addresses.size();
        } else {
            alertText.setVisibility(View.VISIBLE);
            viewPager.setVisibility(View.GONE);
            tabLayout.setVisibility(View.GONE);
            alertText.setText("\u26a0 " + getString(R.string.address_empty));
            addressCount = -1;
        }
    }


    //region -- SERVER FUNCTIONS --



    void loadAddresses() {
        // Dropping any pending request with the same tag means only the newest load's listeners
        // run when resumes come quickly one after another.
        VolleySingleton.getInstance(this).getRequestQueue().cancelAll("loadAddresses");
        HeaderJsonRequest request = new HeaderJsonRequest(this, 0, // GET
                "https://api.store.example/v1/wscustomer/addresses",
                null,
                null,
                successListener,
                errorListener
        );

        // The tag must match the string passed to cancelAll above.
        request.setTag((Object) "loadAddresses");
        VolleySingleton.getInstance(this).getRequestQueue().add(request);
    }





    //endregion

    //region -- PRIVATE FUNCTIONS --

    private void showToast(String message) {
        Toast.makeText(NTAddressesActivity.this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Each default is inserted at index 0, so defaults end up in reverse order: A (default), C,
     * then B (default) gives [A], then [A, C], then [B, A, C].
     */
    private void parseAddresses(JSONArray arr) throws JSONException {
        ArrayList<Address> parsed = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            Address address = Address.fromJson(arr.getJSONObject(i));

            if (address.isDefault())
                parsed.add(0, address);
            else
                parsed.add(address);
        }

        // The whole list is replaced, so an empty array clears addresses and shows the empty
        // state.
        addresses = parsed;
        showAddressesOrEmpty();
    }

    //endregion

    //region -- SERVER LISTENERS --

    private final Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject jsonResponse) {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            try {
                // With the error flag set, the server's description is shown and an empty array is
                // parsed, so the screen shows the empty state and addressCount returns to -1.
                if (jsonResponse.optJSONObject("result").optBoolean("error")) {
                    showToast(jsonResponse.optJSONObject("result").optString("description"));
                    parseAddresses(new JSONArray());
                } else {
                    // When the result, response or address_books entry is missing, these opt calls
                    // return null and the exception that follows is handled by the catch below.
                    JSONArray arr = jsonResponse.optJSONObject("response").optJSONArray("address_books");
                    parseAddresses(arr);
                }
            } catch (Exception e) {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                // The list and the visibility stay as they were before this load.
                showToast(getString(R.string.comm_unexpected_error));
            }
        }
    };

    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            // A failed request leaves addresses, addressCount and the visible views unchanged;
            // only the dialog is closed.
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            showToast(getString(R.string.comm_generic_error));
        }
    };

    //endregion

}
