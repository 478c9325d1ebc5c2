/*
 * Background task that calls com.google.android.gms.auth.b.a with the application context, account
 * name and scope, and hands the returned string to the main thread. Control runs doInBackground to
 * fetchToken to fetchAuthToken, then onPostExecute to onTokenReceived. A
 * com.google.android.gms.auth.d thrown by the call goes to fragment.onAuthError and leaves the
 * result null; a non-empty result is passed to the listener's onLoginError.
 */
package com.symerix.login;

import android.app.Activity;
import android.os.AsyncTask;

import java.io.IOException;

public class GoogleTokenTask extends AsyncTask {

    final GooglePlusFragment fragment;

    final Activity activity;
    final String scope;
    final String accountName;

    @SuppressWarnings("unchecked")
    @Override
    protected Object doInBackground(Object[] params) {
        return fetchToken();
    }

    @Override
    protected void onPostExecute(Object object) {
        onTokenReceived((String) object);
    }

    GoogleTokenTask(GooglePlusFragment thisRef, Activity activity, String accountName, String scope) {
        fragment = thisRef;
        this.activity = activity;
        this.scope = scope;
        this.accountName = accountName;
    }

    protected String fetchToken(String... hiddenSubmitButton) {
        String errorMessage;
        try {
            errorMessage = fetchAuthToken();
        } catch (Exception e) {
            // Any other exception from fetchAuthToken, IOException included, also yields null, and
            // onTokenReceived does nothing with null.
            errorMessage = null;
        }

        return errorMessage;
    }

    protected void onTokenReceived(final String errorMessage) {
        if (errorMessage != null && !errorMessage.matches("")) {
            fragment.listener.onLoginError(errorMessage);
        }
    }

    String fetchAuthToken() throws IOException {

        String token = null;

        try {

            token = com.google.android.gms.auth.b.a(activity.getApplicationContext(),
                    accountName,
                    scope);

        } catch (com.google.android.gms.auth.d userAuthException) {
            // The result stays null, so onTokenReceived does nothing and the next step is left to
            // GoogleAuthErrorHandler and request 1001.
            fragment.onAuthError(userAuthException);
        } catch (com.google.android.gms.auth.a_2 ignored) {
            // Failed with authentication error, unrecoverable error
        }

        return token;
    }
}
