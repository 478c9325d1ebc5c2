package com.symerix.login;

import android.widget.Toast;

import com.facebook.k;
import com.facebook.login.l;
import com.facebook.m;
import com.symerix.R;

class FacebookLoginCallback implements k<l> {

    final FacebookLoginFragment fragment;

    FacebookLoginCallback(FacebookLoginFragment thisRef) {
        fragment = thisRef;
    }

    // Login succeeded
    @Override
    public void a(l loginResult) {
        String userToken = loginResult.a().b();
        // A null or empty token is dropped silently; only a non-empty one reaches the listener.
        if (userToken != null && !userToken.matches("")) {
            fragment.listener.onLoginMessage(userToken);
        }
    }

    // Login cancelled
    @Override
    public void a() {
        // getActivity() is null once the fragment is detached, and then no toast is shown.
        if (fragment.getActivity() != null) {
            Toast.makeText(fragment.getActivity(),
                    fragment.getActivity().getString(R.string.sign_in_cancel),
                    Toast.LENGTH_SHORT).show();
        }
        // A cancelled link leaves the busy state 3 for the link state 1; other states stay.
        if (fragment.state == 3) {
            fragment.setAuthState(1);
            fragment.updateViews();
        }
    }

    // Login failed
    @Override
    public void a(m exception) {
        // The same detach guard as the cancel case.
        if (fragment.getActivity() != null) {
            Toast.makeText(fragment.getActivity(),
                    exception.getMessage(),
                    Toast.LENGTH_SHORT).show();
        }
        // The same return to the link state as the cancel case.
        if (fragment.state == 3) {
            fragment.setAuthState(1);
            fragment.updateViews();
        }
    }
}
