/*
 * Forwards taps on the sign-in button to SignInFragment.attemptSignIn, which checks the fields and
 * sends the login request.
 */
package com.symerix.login;

import android.view.View;

class SignInClickListener implements View.OnClickListener {

    final SignInFragment fragment;

    SignInClickListener(SignInFragment thisRef) {
        fragment = thisRef;
    }

    @Override
    public void onClick(View v) {
        fragment.attemptSignIn();
    }
}
