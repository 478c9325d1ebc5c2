// Stand-in for Google Play services' object wrapper stub (com.google.android.gms.b, shrunk name e):
// turns a binder into the wrapper interface.
package com.google.android.gms.b;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public abstract class e extends Binder implements d {

    static final String DESCRIPTOR = "com.google.android.gms.dynamic.IObjectWrapper";

    public e() {
        attachInterface(this, DESCRIPTOR);
    }

    /** The wrapper behind the binder: the local one when it lives here, else a proxy; null for null. */
    public static d a(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface local = binder.queryLocalInterface(DESCRIPTOR);
        if (local instanceof d) {
            return (d) local;
        }
        return new Proxy(binder);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    private static final class Proxy implements d {

        private final IBinder remote;

        Proxy(IBinder remote) {
            this.remote = remote;
        }

        @Override
        public IBinder asBinder() {
            return remote;
        }
    }
}
