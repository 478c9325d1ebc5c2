// Stand-in for the Facebook SDK's callback manager factory (com.facebook, shrunk name i). The
// sign-in stand-in answers without opening a screen, so no activity result is ever the SDK's.
package com.facebook;

import android.content.Intent;

public final class i {

    private i() {
    }

    /** A new callback manager. */
    public static h a() {
        return new h() {
            @Override
            public boolean a(int requestCode, int resultCode, Intent data) {
                return false;
            }
        };
    }
}
