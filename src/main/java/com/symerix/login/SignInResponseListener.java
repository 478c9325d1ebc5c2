/*
 * Volley success callback for the login request. When the fragment is still added it restores the
 * sign-in button, then reads result.error: true shows result.description; otherwise it logs an
 * email login through AnalyticsTracker, stores response.num_fav, reads the session fields from the
 * response object and passes them to SignInFragment.onLoginSuccess. Any exception while reading
 * the reply ends in the generic error toast.
 */
package com.symerix.login;

import android.widget.Toast;

import com.android.volley.Response;
import com.symerix.R;
import com.symerix.utils.analytics.AnalyticsTracker;

import org.json.JSONObject;

class SignInResponseListener implements Response.Listener<JSONObject> {

    final SignInFragment fragment;

    SignInResponseListener(SignInFragment thisRef) {
        fragment = thisRef;
    }

    @Override
    public void onResponse(JSONObject response) {
        // Nothing is updated once the fragment has left its activity, since the views and
        // getString need an attached fragment.
        if (!fragment.isAdded()) {
            return;
        }
        //Reactivate the sign in button
        fragment.signInButton.setClickable(true);
        fragment.signInButton.setText(fragment.getString(R.string.sign_in));

        //Parse the response we got from the server
        try {
            // A reply with no result object makes optJSONObject return null and this call throw
            // into the outer catch; a result with no error key reads as false and is taken as
            // success.
            if (response.optJSONObject("result").optBoolean("error")) {

                Toast.makeText(fragment.getActivity(),
                        response.optJSONObject("result").optString("description"),
                        Toast.LENGTH_SHORT)
                        .show();
            } else {
                // TRACKING
                try {
                    // Tracking has its own try, so its failures are swallowed and cannot stop the
                    // login from completing.
                    AnalyticsTracker
                            .getInstance(fragment.getActivity())
                            .logLogin("Email");
                } catch (Exception e) {
                }
                // FIN TRACKING

                fragment.preferences.setNumFavourites(response.optJSONObject("response").optInt("num_fav"));

                //Get the keep_logged token to persist the login
                String userToken = response.optJSONObject("response").optString("token");
                // All values come from the response object; if it is missing, optJSONObject
                // returns null and the favourites read above already throws into the outer catch,
                // before anything is stored.
                String keepMeLoggedToken = response.optJSONObject("response").optString("keep_logged_token");
                String geoZoneId = response.optJSONObject("response").optString("geo_zone_id");
                String geoZoneName = response.optJSONObject("response").optString("geo_zone_name");
                String countryId = response.optJSONObject("response").optString("country_id");

                // Both tokens have to be non-null for control to reach onLoginSuccess, which
                // stores the session and finishes the activity.
                if (userToken != null && keepMeLoggedToken != null) {
                    fragment.onLoginSuccess(userToken, keepMeLoggedToken, geoZoneId, geoZoneName, countryId);
                } else {
                    Toast.makeText(fragment.getActivity(),
                            fragment.getString(R.string.sign_in_generic_error),
                            Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            // Also catches any exception thrown inside onLoginSuccess, since that call runs within
            // this try.
            Toast.makeText(fragment.getActivity(),
                    fragment.getString(R.string.sign_in_generic_error),
                    Toast.LENGTH_SHORT).show();
        }
    }
}
