// Stand-in for Google sign-in's recoverable failure (com.google.android.gms.auth, shrunk name d):
// the user can fix it through the screen its intent opens.
package com.google.android.gms.auth;

import android.content.Intent;

public class d extends a_2 {

    private final Intent intent;

    public d(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    /** The intent of the screen that lets the user fix the failure. */
    public Intent b() {
        return intent == null ? null : new Intent(intent);
    }
}
