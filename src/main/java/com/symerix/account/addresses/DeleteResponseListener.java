/*
 * Handles the delete response for AddressDetailActivity. After the progress dialog is dismissed, a
 * result without an error shows the success toast and closes the screen. A server error shows its
 * description and leaves the screen open.
 */
package com.symerix.account.addresses;

import android.widget.Toast;

import com.android.volley.Response;
import com.symerix.R;

import org.json.JSONObject;

class DeleteResponseListener implements Response.Listener<JSONObject> {

    final AddressDetailActivity activity;

    DeleteResponseListener(AddressDetailActivity activity) {

        this.activity = activity;
    }

    @Override
    public void onResponse(JSONObject response) {
        if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
            activity.progressDialog.dismiss();
        }
        try {
            JSONObject result = response.optJSONObject("result");
            if (!result.optBoolean("error")) {
                Toast.makeText(activity, activity.getString(R.string.address_delete_ok), Toast.LENGTH_LONG).show();
                activity.finish();
                activity.overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
            } else {
                // Server error, show the message
                activity.showToast(response.optJSONObject("result").optString("description"));
            }
        } catch (Exception e) {
            // Any exception while reading the body lands here. The dismiss is repeated, but it
            // does nothing once the dialog is gone.
            if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
                activity.progressDialog.dismiss();
            }
            activity.showToast(activity.getString(R.string.comm_unexpected_error));
        }
    }
}
