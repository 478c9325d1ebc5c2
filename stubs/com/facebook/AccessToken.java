// Stand-in for the Facebook SDK's access token (com.facebook.AccessToken): the token string.
package com.facebook;

public final class AccessToken {

    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    /** The token string. */
    public String b() {
        return token;
    }
}
