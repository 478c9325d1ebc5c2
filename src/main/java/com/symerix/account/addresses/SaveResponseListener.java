/*
 * Handles the save response for AddressEditorActivity. After the progress dialog is dismissed, a
 * result without an error copies the returned geozone and country data into AppPreferences, shows
 * a create or update message chosen by the activity's mode, and finishes the editor. A server
 * error shows its description and leaves the editor open.
 */
package com.symerix.account.addresses;

import android.widget.Toast;

import com.android.volley.Response;
import com.symerix.R;
import com.symerix.prefs.AppPreferences;

import org.json.JSONObject;

class SaveResponseListener implements Response.Listener<JSONObject> {

    final AddressEditorActivity activity;

    SaveResponseListener(AddressEditorActivity activity) {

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

                //Store the returned address info in the preferences
                AppPreferences appPreferences = new AppPreferences(activity);
                JSONObject responseObj = response.optJSONObject("response");
                // Either object may be missing, and then preferences keep their earlier values.
                // When address_info is present, all three keys are written, and optString gives
                // empty text for any absent field.
                if (responseObj != null) {
                    JSONObject addressInfo = responseObj.optJSONObject("address_info");
                    if (addressInfo != null) {
                        appPreferences.setGeozoneId(addressInfo.optString("geozone_id"));
                        appPreferences.setGeozoneName(addressInfo.optString("geozone_name"));
                        appPreferences.setCountryId(addressInfo.optString("country_id"));
                    }
                }

                // Mode 0 was a POST create and mode 1 a PUT update. Any other mode shows no toast
                // but still finishes the editor.
                switch (activity.mode) {
                    case 0:
                        Toast.makeText(activity, activity.getString(R.string.address_create_ok), Toast.LENGTH_LONG).show();
                        break;
                    case 1:
                        Toast.makeText(activity, activity.getString(R.string.address_update_ok), Toast.LENGTH_LONG).show();
                        break;
                }
                activity.finish();
                activity.overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
            } else {
                //Server error, show the message
                activity.showToast(response.optJSONObject("result").optString("description"));
            }
        } catch (Exception e) {
            // Exceptions while reading the body or writing preferences land here with the
            // unexpected-error toast.
            if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
                activity.progressDialog.dismiss();
            }
            activity.showToast(activity.getString(R.string.comm_unexpected_error));
        }
    }
}
