/*
 * Hosts the address editor fragment and saves the address it returns. Intent extras choose the
 * invoice collection or the regular one, and set a mode: mode 1 with an address edits that
 * address, and any other mode starts a blank form. The same mode later picks PUT or POST. The
 * fragment calls back through AddressListener. onAddressSelected shows a cancellable
 * ProgressDialog and submits, and the save listeners dismiss that dialog through the shared field
 * and finish the activity on success.
 */
package com.symerix.account.addresses;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.symerix.R;
import com.symerix.utils.analytics.AnalyticsTracker;
import com.symerix.volley.HeaderJsonRequest;
import com.symerix.volley.VolleySingleton;

import org.json.JSONObject;

public class AddressEditorActivity extends FragmentActivity implements AddressListener {

    private Address address;
    private AddressEditorFragment editorFragment;
    /**
     * Boxed, but only ever assigned from a primitive, so it is never null when read.
     */
    private Boolean invoice = false;
    /**
     * Read by SaveResponseListener to pick the success message; it stays 0 if the extra is absent.
     */
    int mode;
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView adds content, which is why these
        // calls come first.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_address_editor);
        if (address == null) {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null && bundle.containsKey("invoice")) {
                invoice = bundle.getBoolean("invoice", false);
            }
            // Without a mode extra no fragment is created, and the container stays empty.
            if (bundle != null && bundle.containsKey("mode")) {
                mode = bundle.getInt("mode");
                // Mode 1 edits an existing address, anything else creates one
                if (mode == 1 && bundle.containsKey("address")) {
                    address = (Address) bundle.getSerializable("address");
                    editorFragment = AddressEditorFragment.newInstance(address, invoice);
                    // After recreation the fragment manager restores the earlier fragment, so a
                    // new one is added only on first creation.
                    if (savedInstanceState == null) {
                        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container_address_editor, editorFragment).commit();
                    }
                } else {
                    editorFragment = AddressEditorFragment.newInstance(null, invoice);
                    if (savedInstanceState == null) {
                        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container_address_editor, editorFragment).commit();
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
    }

    @Override
    public void onAddressSelected(final Address address) {
        //Show the loader and submit the address
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(true);
        // Cancelling closes the editor without withdrawing the save request already queued.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                finish();
                overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
            }
        });
        progressDialog.show();
        submitAddress(address);
    }

    @Override
    public void onRefresh() {
        finish();
        overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
    }

    /**
     * Submit the address to the remote side.
     *
     * @param address The address.
     */
    void submitAddress(Address address) {
        //Analytics
        try {
            // Any analytics exception is caught and ignored, so the save request still goes out.
            AnalyticsTracker.getInstance(this).logAddress(address, invoice);
        } catch (Exception e) {
        }

        String apiUrl = invoice ? "https://api.store.example/v1/wscustomer/invoiceaddresses" : "https://api.store.example/v1/wscustomer/addresses";
        // Mode 0 sends POST and mode 1 sends PUT; any other mode keeps GET. POST and PUT both use
        // the collection path with no id appended.
        int requestMode = Request.Method.GET;
        switch (mode) {
            case 0:
                requestMode = Request.Method.POST;
                break;
            case 1:
                requestMode = Request.Method.PUT;
                break;
        }
        // The body comes from Address.toJson, with this activity as context.
        JSONObject body = address.toJson(this);
        HeaderJsonRequest request = new HeaderJsonRequest(this,
                requestMode,
                apiUrl,
                null,
                body,
                saveListener,
                saveErrorListener);

        VolleySingleton.getInstance(this).getRequestQueue().add(request);
    }

    /**
     * This is the save address response listener.
     */
    private final Response.Listener<JSONObject> saveListener = new SaveResponseListener(this);

    /**
     * This is the save address error listener.
     */
    private final Response.ErrorListener saveErrorListener = new SaveErrorListener(this);

    void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }
}
