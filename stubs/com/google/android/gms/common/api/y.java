// Stand-in for Google Play services' result callback (com.google.android.gms.common.api, shrunk
// name y): receives the result of a pending call.
package com.google.android.gms.common.api;

public interface y<R> {

    /** Called once with the result. */
    void a(R result);
}
