// Stand-in for the Facebook SDK's app invite dialog (com.facebook.share.widget, shrunk class name
// a): shows a plain dialog with the invite's link in place of Facebook's invite screen.
package com.facebook.share.widget;

import android.app.Activity;
import android.app.AlertDialog;

import com.facebook.share.model.AppInviteContent;

public final class a_2 {

    private a_2() {
    }

    /** Whether the invite dialog can be shown: always, since the stand-in needs no Facebook app. */
    public static boolean e() {
        return true;
    }

    /** Shows the invite dialog for the content. */
    public static void a(Activity activity, AppInviteContent content) {
        new AlertDialog.Builder(activity)
                .setTitle("App invite")
                .setMessage(content.getAppLinkUrl())
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
