/*
 * Shows one saved address, passed in through intent extras, inside an AddressDetailFragment, and
 * offers edit and delete actions in the toolbar menu. Editing hands the address to
 * AddressEditorActivity in mode 1 and closes this screen. Deleting shows a cancellable
 * ProgressDialog and sends a DELETE request; its listeners dismiss that dialog through the shared
 * progressDialog field and close the screen on success. The invoice flag picks both the title and
 * the server collection the delete targets. parseAddresses fills the addresses list from an
 * address-book array for AddressBooksResponseListener.
 */
package com.symerix.account.addresses;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.symerix.BaseSymerixActivity;
import com.symerix.R;
import com.symerix.volley.HeaderJsonRequest;
import com.symerix.volley.VolleySingleton;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressDetailActivity extends BaseSymerixActivity {

    /**
     * Null when the intent carried no address; then no fragment is added and edit and delete stay
     * hidden.
     */
    private Address address;
    private ArrayList<Address> addresses;

    /**
     * Read from the "invoice" and "box_enabled" extras; both stay false when the key is absent.
     */
    private boolean invoice = false;
    private boolean boxEnabled = false;
    private ActionBar actionBar;
    /**
     * Created in the delete action and read by the delete and address-book listeners, which
     * dismiss it; null until then.
     */
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_detail);
        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        if (address == null) {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null && bundle.containsKey("address")) {
                address = (Address) bundle.getSerializable("address");
            }
            if (bundle != null && bundle.containsKey("invoice")) {
                invoice = bundle.getBoolean("invoice");
            }
            if (bundle != null && bundle.containsKey("box_enabled")) {
                boxEnabled = bundle.getBoolean("box_enabled");
            }
        }
        if (address != null) {
            // Invoice takes precedence over default, so an invoice address that is also the
            // default gets the invoice title.
            if (invoice) {
                actionBar.setTitle(getString(R.string.invoice_address_opened_subtitle));
            } else if (address.isDefault()) {
                actionBar.setTitle(getString(R.string.address_opened_subtitle_default));
            } else {
                actionBar.setTitle(getString(R.string.address_opened_subtitle));
            }

            AddressDetailFragment fragment = AddressDetailFragment.newInstance(address, boxEnabled, invoice);

            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container_address_detail, fragment).commit();
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the screen with the fade_in_horiz_inv/fade_out_horiz_inv transition, the
        // same exit used by home and by a successful delete.
        finish();
        overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        //never show cart nor chat icon
        menu.findItem(R.id.action_cart).setVisible(false);
        menu.findItem(R.id.action_chat).setVisible(false);
        // Without an address, both actions are hidden. With one, edit is shown, and clear is shown
        // only for a non-default address; for a default address clear keeps the visibility it has
        // in the menu resource.
        if (address == null) {
            menu.findItem(R.id.action_clear).setVisible(false);
            menu.findItem(R.id.action_edit).setVisible(false);
        } else {
            menu.findItem(R.id.action_edit).setVisible(true);
            if (!address.isDefault()) { //don't delete the default address
                menu.findItem(R.id.action_clear).setVisible(true);
            }
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.clear_edit_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_edit: {
                // Mode 1 tells the editor to load this address and save it with PUT. Finishing
                // here means that when the editor finishes, the user returns to whatever screen
                // opened this one.
                Intent intent = new Intent().setClass(this, AddressEditorActivity.class);
                intent.putExtra("address", address);
                intent.putExtra("mode", 1);
                intent.putExtra("invoice", invoice);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
            }
            return true;
            case R.id.action_clear: {
                //Show the loader and delete the address
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.address_deleting));
                progressDialog.setCancelable(true);
                // Cancelling the dialog closes the screen but does not withdraw the request
                // already queued.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        finish();
                        overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
                    }
                });
                // The dialog is shown before the request is queued, so the delete listeners find
                // the field set.
                progressDialog.show();
                deleteAddress();
            }
            return true;
            case android.R.id.home: {
                finish();
                overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
            }
            return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    void deleteAddress() {
        // The invoice flag picks the collection, and the address book id becomes the last path
        // segment, e.g. id 42 ends the path in /42.
        String apiUrl = invoice ? "https://api.store.example/v1/wscustomer/invoiceaddresses" : "https://api.store.example/v1/wscustomer/addresses";
        apiUrl += "/" + address.getAddressBookId();

        // DELETE with no body; the result goes to DeleteResponseListener or DeleteErrorListener.
        HeaderJsonRequest request = new HeaderJsonRequest(this,
                Request.Method.DELETE,
                apiUrl,
                null,
                null,
                deleteListener,
                deleteErrorListener);

        VolleySingleton.getInstance(this).getRequestQueue().add(request);
    }

    /**
     * This is the delete address response listener.
     */
    private final Response.Listener<JSONObject> deleteListener = new DeleteResponseListener(this);

    /**
     * This is the delete address error listener.
     */
    private final Response.ErrorListener deleteErrorListener = new DeleteErrorListener(this);

    /**
     * This is the address books response listener.
     */
    private final Response.Listener<JSONObject> addressBooksListener = new AddressBooksResponseListener(this);


    void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Replaces addresses with a new list in array order, and an empty array gives an empty list.
     * getJSONObject throws JSONException for an element that is not an object, and the caller
     * catches it.
     */
    void parseAddresses(JSONArray allResponse) throws JSONException {
        addresses = new ArrayList<>();
        for (int i = 0; i < allResponse.length(); i++) {
            JSONObject addressJson = allResponse.getJSONObject(i);
            Address address = Address.fromJson(addressJson);
            addresses.add(address);
        }
    }

}
