/*
 * Runs on the UI thread for GooglePlusFragment.onAuthError and acts by the exception's type: for
 * com.google.android.gms.auth.c it shows what com.google.android.gms.common.e.a returns, for
 * com.google.android.gms.auth.d it starts the intent from b(); other types are ignored. Both paths
 * use request code 1001, which GooglePlusFragment.onActivityResult answers by requesting the token
 * again.
 */
package com.symerix.login;

import android.content.Intent;

class GoogleAuthErrorHandler implements Runnable {

    final GooglePlusFragment fragment;
    final Exception error;

    GoogleAuthErrorHandler(GooglePlusFragment thisRef, Exception error) {
        fragment = thisRef;
        this.error = error;
    }

    @Override
    public void run() {

        if (error instanceof com.google.android.gms.auth.c) {

            com.google.android.gms.common.e.a(
                    ((com.google.android.gms.auth.c) error).a(),
                    fragment.getActivity(),
                    1001).show();

        } else if (error instanceof com.google.android.gms.auth.d) {

            Intent authIntent = ((com.google.android.gms.auth.d) error).b();
            fragment.startActivityForResult(authIntent, 1001);
        }
    }
}
