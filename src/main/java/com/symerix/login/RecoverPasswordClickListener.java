/*
 * Forwards taps on the recovery button to SignInFragment.attemptRecovery, which checks the email
 * field and sends the request.
 */
package com.symerix.login;

import android.view.View;

class RecoverPasswordClickListener implements View.OnClickListener {

    final SignInFragment fragment;

    RecoverPasswordClickListener(SignInFragment thisRef) {
        fragment = thisRef;
    }

    @Override
    public void onClick(View v) {
        fragment.attemptRecovery();
    }
}
