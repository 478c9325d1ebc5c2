// Stand-in for Google Tag Manager's container holder (com.google.android.gms.tagmanager, shrunk
// name f): holds the load status; there is no container content.
package com.google.android.gms.tagmanager;

import com.google.android.gms.common.api.Status;

public class f {

    private final Status status;

    f(boolean loaded) {
        this.status = new Status(loaded);
    }

    /** The load status of the container. */
    public Status a() {
        return status;
    }

    /** Refreshes the container: nothing to load in the stand-in. */
    public void c() {
    }
}
