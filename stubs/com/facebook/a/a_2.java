// Stand-in for the Facebook SDK's app events activation (com.facebook.a, shrunk class name a):
// nothing is sent.
package com.facebook.a;

import android.content.Context;

public final class a_2 {

    private a_2() {
    }

    /** The app came to the front. */
    public static void a(Context context) {
    }

    /** The app went to the back. */
    public static void b(Context context) {
    }
}
