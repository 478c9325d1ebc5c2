// Stand-in for Play services' +1 button creator stub (com.google.android.gms.plus.a, shrunk name b):
// turns a binder into the creator interface.
package com.google.android.gms.plus.a;

import android.os.IBinder;
import android.os.IInterface;

public abstract class b {

    /**
     * The local interface when the binder holds one, else a proxy for it; null for null.
     */
    public static a_2 a(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface local = binder.queryLocalInterface("com.google.android.gms.plus.internal.IPlusOneButtonCreator");
        if (local instanceof a_2) {
            return (a_2) local;
        }
        return new c(binder);
    }
}
