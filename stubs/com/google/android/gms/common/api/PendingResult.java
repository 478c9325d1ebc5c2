// Stand-in for Google Play services' pending result (com.google.android.gms.common.api): a result
// that is already there, handed to the callback as soon as one is set.
package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

public class PendingResult<R> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    /** Hands the result to the callback; the timeout never runs out since the result is ready. */
    public void a(y<R> callback, long timeout, TimeUnit unit) {
        callback.a(result);
    }
}
