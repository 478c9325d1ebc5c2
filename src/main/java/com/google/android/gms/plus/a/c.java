/*
 * Client proxy that carries out each interface call by packing its arguments into a Parcel and
 * sending it through the held IBinder. Each method writes the interface token and then its
 * arguments in a fixed order. It transacts with its own code: 1 for the int overload and 2 for the
 * String overload. It then rethrows any exception the remote side recorded and passes the returned
 * binder to e.a.
 */
package com.google.android.gms.plus.a;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.b.e;

class c implements a_2 {

    /**
     * Remote binder that every transaction goes through; it is also returned by asBinder.
     */
    private IBinder a;

    c(IBinder remote) {
        this.a = remote;
    }

    @Override
    public com.google.android.gms.b.d a(com.google.android.gms.b.d context, int size,
            int annotation, String url, int androidPlusOneActivityRequestCode)
            throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // The receiving side reads the arguments in the order they are written here, so the
            // writes below must keep this order.
            data.writeInterfaceToken("com.google.android.gms.plus.internal.IPlusOneButtonCreator");
            // A null context is sent as a null binder rather than throwing here.
            data.writeStrongBinder(context != null ? context.asBinder() : null);
            data.writeInt(size);
            data.writeInt(annotation);
            data.writeString(url);
            data.writeInt(androidPlusOneActivityRequestCode);

            // Flags 0 make this a blocking call that returns once the reply parcel is filled.
            a.transact(1, data, reply, 0);

            // Throws the exception the remote side wrote into the reply before the result is read.
            reply.readException();
            return e.a(reply.readStrongBinder());
        } finally {
            // Both parcels go back to the pool even when the transaction or a read throws.
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public com.google.android.gms.b.d a(com.google.android.gms.b.d context,
            int size, int annotation, String url, String partnerId)
            throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.google.android.gms.plus.internal.IPlusOneButtonCreator");
            data.writeStrongBinder(context != null ? context.asBinder() : null);
            data.writeInt(size);
            data.writeInt(annotation);
            data.writeString(url);
            data.writeString(partnerId);

            // Code 2 selects the partner-id variant; it is the only difference from the method
            // above apart from the last argument.
            a.transact(2, data, reply, 0);

            reply.readException();
            return e.a(reply.readStrongBinder());
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public IBinder asBinder() {
        return a;
    }

}
