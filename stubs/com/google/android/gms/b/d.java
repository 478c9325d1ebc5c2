// Stand-in for Google Play services' object wrapper interface (com.google.android.gms.b, shrunk
// name d): an object passed across a binder.
package com.google.android.gms.b;

import android.os.IInterface;

public interface d extends IInterface {
}
