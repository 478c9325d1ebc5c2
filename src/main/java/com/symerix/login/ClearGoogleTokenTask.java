/*
 * Background task started by GooglePlusFragment.unlinkGoogle: it passes the stored Google token to
 * com.google.android.gms.auth.b.a off the main thread, then on the main thread empties the stored
 * token and calls the listener's onLoginStarted.
 */
package com.symerix.login;

import android.os.AsyncTask;

class ClearGoogleTokenTask extends AsyncTask {

    final GooglePlusFragment fragment;
    final String token;

    ClearGoogleTokenTask(GooglePlusFragment thisRef, String token) {
        fragment = thisRef;
        this.token = token;
    }

    @Override
    protected Object doInBackground(Object... objects) {

        try {
            com.google.android.gms.auth.b.a(fragment.getActivity().getApplicationContext(),
                    token);
        } catch (Exception e) {
            // The exception is printed and swallowed, so onPostExecute still empties the stored
            // token even when the call failed.
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Object o) {
        fragment.tokenStore.setTokenGoogle("");
        fragment.listener.onLoginStarted();
    }
}
