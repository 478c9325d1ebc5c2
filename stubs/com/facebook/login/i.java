// Stand-in for the Facebook SDK's log-in manager (com.facebook.login, shrunk name i). There is no
// Facebook provider here: log-in answers at once through the registered callback, with the token
// handed in through setToken, or as cancelled when none was handed in.
package com.facebook.login;

import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.h;
import com.facebook.k;

import java.util.Collection;

public final class i {

    private static i instance;
    private static String handedInToken;

    private k<l> callback;

    private i() {
    }

    /** The single manager. */
    public static synchronized i a() {
        if (instance == null) {
            instance = new i();
        }
        return instance;
    }

    /** Hands in the token that the next log-ins return (null: log-ins are cancelled). */
    public static synchronized void setToken(String token) {
        handedInToken = token;
    }

    /** Registers the callback that log-in results go to (the latest registration wins). */
    public void a(h callbackManager, k<l> callback) {
        this.callback = callback;
    }

    /** Logs in from the fragment, asking for the read permissions. */
    public void a(Fragment fragment, Collection<String> permissions) {
        String token;
        synchronized (i.class) {
            token = handedInToken;
        }
        k<l> target = callback;
        if (token == null) {
            if (target != null) {
                target.a();
            }
            return;
        }
        if (target != null) {
            target.a(new l(new AccessToken(token)));
        }
    }

    /** Logs out: nothing is kept between log-ins. */
    public void b() {
    }
}
