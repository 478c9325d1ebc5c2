/*
 * Handles the address-books response for AddressDetailActivity. It dismisses the progress dialog,
 * then either hands the response's address_books array to parseAddresses or shows the server's
 * error description.
 */
package com.symerix.account.addresses;

import com.android.volley.Response;
import com.symerix.R;

import org.json.JSONArray;
import org.json.JSONObject;

class AddressBooksResponseListener implements Response.Listener<JSONObject> {

    final AddressDetailActivity activity;

    AddressBooksResponseListener(AddressDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(JSONObject response) {
        // Checked for null because the activity creates the dialog only when a delete is started.
        if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
            activity.progressDialog.dismiss();
        }
        try {
            JSONObject result = response.optJSONObject("result");
            if (!result.optBoolean("error")) {
                JSONObject addressesResponse = response.optJSONObject("response");
                JSONArray allResponse = addressesResponse.optJSONArray("address_books");
                activity.parseAddresses(allResponse);
            } else {
                // Server error, show the message
                activity.showToast(response.optJSONObject("result").optString("description"));
            }
        } catch (Exception e) {
            // Any exception while reading the body or parsing an address lands here with the
            // unexpected-error toast, including the JSONException that parseAddresses can throw.
            if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
                activity.progressDialog.dismiss();
            }
            activity.showToast(activity.getString(R.string.comm_unexpected_error));
        }
    }
}
