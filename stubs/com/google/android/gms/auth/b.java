// Stand-in for Google sign-in's token utility (com.google.android.gms.auth, shrunk name b). There
// is no Google account provider here: a token is handed in per account (setToken), and asking for
// an account that has none fails as unrecoverable.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class b {

    private static final Map<String, String> tokens = new HashMap<String, String>();

    private b() {
    }

    /** Hands in the token that the given account gets (null takes it away). */
    public static synchronized void setToken(String accountName, String token) {
        if (token == null) {
            tokens.remove(accountName);
        } else {
            tokens.put(accountName, token);
        }
    }

    /** The token of the account for the scope. */
    public static synchronized String a(Context context, String accountName, String scope)
            throws IOException, a_2 {
        String token = tokens.get(accountName);
        if (token == null) {
            throw new a_2("No token for account " + accountName);
        }
        return token;
    }

    /** Clears a token from the cache, so that the next request asks afresh. */
    public static synchronized void a(Context context, String token) throws IOException, a_2 {
        tokens.values().remove(token);
    }
}
