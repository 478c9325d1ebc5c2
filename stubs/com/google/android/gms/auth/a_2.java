// Stand-in for Google sign-in's authentication failure (com.google.android.gms.auth, shrunk name
// a): a token could not be had and the user cannot fix it.
package com.google.android.gms.auth;

public class a_2 extends Exception {

    public a_2(String message) {
        super(message);
    }
}
