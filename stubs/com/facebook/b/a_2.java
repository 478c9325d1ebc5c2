// Stand-in for the Facebook SDK's app link data (com.facebook.b, shrunk class name a). No deferred
// link comes from Facebook here: the fetch answers null.
package com.facebook.b;

import android.content.Context;
import android.net.Uri;

public final class a_2 {

    private final Uri target;

    public a_2(Uri target) {
        this.target = target;
    }

    /** Fetches the deferred app link data and hands it to the callback. */
    public static void a(Context context, b callback) {
        callback.a(null);
    }

    /** The link's target. */
    public Uri a() {
        return target;
    }
}
