/*
 * Volley success callback for the reset request. When the fragment is still added it undoes
 * sendRecoveryRequest's progress state, then reads result.error from the reply: true shows
 * result.description as a toast, false shows the success string.
 */
package com.symerix.login;

import android.view.View;
import android.widget.Toast;

import com.android.volley.Response;
import com.symerix.R;

import org.json.JSONObject;

class RecoverPasswordResponseListener implements Response.Listener<JSONObject> {

    final SignInFragment fragment;

    RecoverPasswordResponseListener(SignInFragment thisRef) {
        fragment = thisRef;
    }

    @Override
    public void onResponse(JSONObject response) {
        if (!fragment.isAdded()) {
            return;
        }
        // Reactivate the recover button
        fragment.progressBar.setVisibility(View.GONE);
        fragment.recoverButton.setVisibility(View.VISIBLE);
        // Parse the response we got from the server
        try {
            // With no result object optJSONObject returns null and this call throws, which the
            // catch turns into the generic toast; a result with no error key reads as false, so
            // {"result":{}} shows the success message.
            if (response.optJSONObject("result").optBoolean("error")) {

                Toast.makeText(fragment.getActivity(),
                        response.optJSONObject("result").optString("description"),
                        Toast.LENGTH_SHORT).show();
            } else {

                Toast.makeText(fragment.getActivity(),
                        fragment.getString(R.string.sign_in_forget_pass_success),
                        Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(fragment.getActivity(),
                    fragment.getString(R.string.sign_in_generic_error),
                    Toast.LENGTH_SHORT).show();
        }
    }
}
