// Stand-in for the Facebook SDK's app link data (com.facebook.b, shrunk class name a). No deferred
// link comes from Facebook here: the fetch answers with what was handed in through
// setDeferredTarget, else null.
package com.facebook.b;

import android.content.Context;
import android.net.Uri;

public final class a_2 {

    private static Uri deferredTarget;

    private final Uri target;

    public a_2(Uri target) {
        this.target = target;
    }

    /** Hands in the target of the next deferred fetch (null: none). */
    public static synchronized void setDeferredTarget(Uri target) {
        deferredTarget = target;
    }

    /** Fetches the deferred app link data and hands it to the callback. */
    public static void a(Context context, b callback) {
        Uri target;
        synchronized (a_2.class) {
            target = deferredTarget;
        }
        callback.a(target == null ? null : new a_2(target));
    }

    /** The link's target. */
    public Uri a() {
        return target;
    }
}
