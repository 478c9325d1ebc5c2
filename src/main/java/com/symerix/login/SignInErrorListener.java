/*
 * Volley error callback for the login request: when the fragment is still added it makes the
 * sign-in button clickable again, puts back the label that sendLoginRequest replaced, and shows a
 * generic error toast.
 */
package com.symerix.login;

import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.symerix.R;

class SignInErrorListener implements Response.ErrorListener {

    final SignInFragment fragment;

    SignInErrorListener(SignInFragment thisRef) {
        fragment = thisRef;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Any VolleyError gets the same toast, whatever its cause.
        if (!fragment.isAdded()) {
            return;
        }
        //Reactivate the sign in button
        fragment.signInButton.setClickable(true);
        fragment.signInButton.setText(fragment.getString(R.string.sign_in));
        Toast.makeText(fragment.getActivity(),
                fragment.getString(R.string.sign_in_generic_error),
                Toast.LENGTH_SHORT).show();
    }
}
