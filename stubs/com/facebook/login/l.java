// Stand-in for the Facebook SDK's log-in result (com.facebook.login, shrunk name l).
package com.facebook.login;

import com.facebook.AccessToken;

public final class l {

    private final AccessToken accessToken;

    public l(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    /** The token of the logged-in user. */
    public AccessToken a() {
        return accessToken;
    }
}
