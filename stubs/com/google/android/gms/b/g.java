// Stand-in for Google Play services' object wrapper (com.google.android.gms.b, shrunk name g):
// wraps a local object for a binder call and unwraps it again.
package com.google.android.gms.b;

import android.os.IBinder;

public final class g extends e {

    private final Object wrapped;

    private g(Object wrapped) {
        this.wrapped = wrapped;
    }

    /** Wraps the object. */
    public static d a(Object object) {
        return new g(object);
    }

    /** Unwraps an object wrapped in this process; a wrapper from elsewhere cannot be unwrapped. */
    public static Object a(d wrapper) {
        if (wrapper instanceof g) {
            return ((g) wrapper).wrapped;
        }
        IBinder binder = wrapper.asBinder();
        if (binder instanceof g) {
            return ((g) binder).wrapped;
        }
        throw new IllegalArgumentException("The wrapper was not made in this process");
    }
}
