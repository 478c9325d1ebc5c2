// Stand-in for Google Play services' call status (com.google.android.gms.common.api).
package com.google.android.gms.common.api;

public class Status {

    private final boolean success;

    public Status(boolean success) {
        this.success = success;
    }

    /** Whether the call succeeded. */
    public boolean e() {
        return success;
    }
}
