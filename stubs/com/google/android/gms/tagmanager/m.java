// Stand-in for Google Tag Manager's manager (com.google.android.gms.tagmanager, shrunk name m).
// No container is ever loaded: the load answers at once with a holder whose status is not
// successful.
package com.google.android.gms.tagmanager;

import android.content.Context;

import com.google.android.gms.common.api.PendingResult;

public class m {

    private static m instance;

    private final DataLayer dataLayer = new DataLayer();

    private m() {
    }

    /** The single manager of the app. */
    public static synchronized m a(Context context) {
        if (instance == null) {
            instance = new m();
        }
        return instance;
    }

    /** Turns verbose logging on or off: there is nothing to log. */
    public void a(boolean verboseLogging) {
    }

    /** The data layer that events are pushed to. */
    public DataLayer a() {
        return dataLayer;
    }

    /** Loads the container: nothing is loaded, the holder reports a failed status. */
    public PendingResult<f> a(String containerId, int defaultContainerResource) {
        return new PendingResult<f>(new f(false));
    }
}
