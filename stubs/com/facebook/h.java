// Stand-in for the Facebook SDK's callback manager (com.facebook, shrunk name h): receives the
// activity results that the SDK's screens would return.
package com.facebook;

import android.content.Intent;

public interface h {

    /** Hands an activity result over; true when it was the SDK's. */
    boolean a(int requestCode, int resultCode, Intent data);
}
