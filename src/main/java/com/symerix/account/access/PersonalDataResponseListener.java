/*
 * Handles a successful personal-data response. It hides the progress bar, marks the data as
 * loaded, and then either fills the fragment's fields from the response object or shows the
 * server's error description.
 */
package com.symerix.account.access;

import android.view.View;

import com.android.volley.Response;
import com.symerix.R;

import org.json.JSONObject;

class PersonalDataResponseListener implements Response.Listener<JSONObject> {

    final PersonalDataFragment fragment;

    PersonalDataResponseListener(PersonalDataFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResponse(JSONObject response) {
        fragment.progressBar.setVisibility(View.GONE);

        // Set before parsing, so a server-reported error or a parse failure still stops the
        // fragment from fetching again.
        fragment.dataLoaded = true;

        try {
            JSONObject result = response.optJSONObject("result");
            if (!result.optBoolean("error")) {
                JSONObject personalDataResponse = response.optJSONObject("response");
                fragment.fillFields(personalDataResponse);
            } else {
                // Server error, show the message
                fragment.showToast(response.optJSONObject("result").optString("description"));
            }
        } catch (Exception e) {
            fragment.progressBar.setVisibility(View.GONE);
            fragment.showToast(fragment.getString(R.string.comm_unexpected_error));
        }
    }
}
