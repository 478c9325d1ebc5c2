/*
 * Builds a View through a creator that the singleton obtains from its parent class, constructed
 * with a class name. If any step throws, it returns a local PlusOneDummyView of the requested size
 * instead. Both binder hooks convert an IBinder to an a_2 through b.a.
 */
package com.google.android.gms.plus.a;

import android.content.Context;
import android.os.IBinder;
import android.view.View;

import com.google.android.gms.b.g;
import com.google.android.gms.b.i;
import com.google.android.gms.plus.PlusOneDummyView;

public final class d extends i {

    private static final d a = new d();

    private d() {
        super("com.google.android.gms.plus.plusone.PlusOneButtonCreatorImpl");
    }

    public static View a(Context context, int size, int annotationSize, String path, int requestCode) {
        try {
            // A null path is thrown on purpose so that the catch below turns it into the dummy
            // view.
            if (path == null) {
                throw new NullPointerException();
            }
            a_2 creator = (a_2) d.a.a(context);
            com.google.android.gms.b.d button = creator.a(g.a(context), size, annotationSize, path, requestCode);
            return (View) g.a(button);
        } catch (Exception exception) {
            return new PlusOneDummyView(context, size);
        }
    }

    protected a_2 a(IBinder iBinder) {
        return b.a(iBinder);
    }

    @Override
    protected Object b(IBinder iBinder) {
        return this.a(iBinder);
    }
}
