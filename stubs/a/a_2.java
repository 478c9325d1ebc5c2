// Stand-in for the App Links helper (package a, shrunk class name a) that the Facebook SDK brings:
// reads the target URL of an app link from an incoming intent's "al_applink_data" extra.
package a;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public final class a_2 {

    private a_2() {
    }

    /** The app link's target URL carried by the intent, or null when it carries none. */
    public static Uri a(Context context, Intent intent) {
        if (intent == null) {
            return null;
        }
        Bundle appLinkData = intent.getBundleExtra("al_applink_data");
        if (appLinkData == null) {
            return null;
        }
        String target = appLinkData.getString("target_url");
        return target == null ? null : Uri.parse(target);
    }
}
