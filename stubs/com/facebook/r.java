// Stand-in for the Facebook SDK's initialiser (com.facebook, shrunk name r): there is no Facebook
// service behind it, so initialising does nothing.
package com.facebook;

import android.content.Context;

public final class r {

    private r() {
    }

    /** Initialises the SDK. */
    public static void a(Context context) {
    }
}
