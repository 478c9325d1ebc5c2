/*
 * Remote interface with two overloads that each send a context, size, annotation and URL; they
 * differ only in the last argument, an int request code or a String partner id.
 */
package com.google.android.gms.plus.a;

import android.os.IInterface;
import android.os.RemoteException;

public interface a_2 extends IInterface{

    public com.google.android.gms.b.d a(com.google.android.gms.b.d context, int size, int annotation, String url, int androidPlusOneActivityRequestCode) throws RemoteException;

    public com.google.android.gms.b.d a(com.google.android.gms.b.d context, int size, int annotation, String url, String partnerId) throws RemoteException;
}
