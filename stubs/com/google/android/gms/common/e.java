// Stand-in for Google Play services' availability check (com.google.android.gms.common, shrunk
// name e). No Play services package exists here; the check answers success so that the app's
// start goes on and push registration runs against the GCM stand-in.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class e {

    /** Availability code for "services present". */
    public static final int SUCCESS = 0;
    /** Availability code for "services missing". */
    public static final int SERVICE_MISSING = 1;

    private e() {
    }

    /** Availability of Play services on this device: always SUCCESS in the stand-in. */
    public static int a(Context context) {
        return SUCCESS;
    }

    /** Whether the user can resolve the given availability code (only the missing-services code). */
    public static boolean b(int code) {
        return code == SERVICE_MISSING;
    }

    /** A plain dialog telling the user that Play services are unavailable (code shown). */
    public static Dialog a(int code, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services are not available (" + code + ")")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
