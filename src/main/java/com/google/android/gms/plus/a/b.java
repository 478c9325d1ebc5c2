package com.google.android.gms.plus.a;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Stub side of the +1 button creator interface: a local creator attaches itself under the
 * interface's descriptor, and a binder from elsewhere is reached through the proxy c.
 */
public abstract class b extends Binder implements a_2 {

    private static final String DESCRIPTOR = "com.google.android.gms.plus.internal.IPlusOneButtonCreator";

    public b() {
        attachInterface(this, DESCRIPTOR);
    }

    /**
     * The local interface when the binder holds one, else a proxy for it; null for null.
     */
    public static a_2 a(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface local = binder.queryLocalInterface(DESCRIPTOR);
        if (local instanceof a_2) {
            return (a_2) local;
        }
        return new c(binder);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
