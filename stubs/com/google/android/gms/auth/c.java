// Stand-in for Google sign-in's "Play services unavailable" failure (com.google.android.gms.auth,
// shrunk name c): carries the availability code.
package com.google.android.gms.auth;

import android.content.Intent;

public class c extends d {

    private final int code;

    public c(int code, String message, Intent intent) {
        super(message, intent);
        this.code = code;
    }

    /** The Play services availability code. */
    public int a() {
        return code;
    }
}
