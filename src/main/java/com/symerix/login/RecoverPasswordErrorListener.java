/*
 * Volley error callback for the password reset request: it hides the progress bar, shows again the
 * recover button hidden by sendRecoveryRequest, and shows a generic error toast.
 */
package com.symerix.login;

import android.view.View;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.symerix.R;

class RecoverPasswordErrorListener implements Response.ErrorListener {

    final SignInFragment fragment;

    RecoverPasswordErrorListener(SignInFragment thisRef) {
        fragment = thisRef;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Nothing is touched once the fragment has left its activity, since getString and the
        // toast need an attached fragment.
        if (!fragment.isAdded()) {
            return;
        }
        fragment.progressBar.setVisibility(View.GONE);
        fragment.recoverButton.setVisibility(View.VISIBLE);
        Toast.makeText(fragment.getActivity(),
                fragment.getString(R.string.sign_in_generic_error),
                Toast.LENGTH_SHORT).show();
    }
}
