/*
 * Callback with one method, onDone, taking no arguments.
 */
package com.symerix.paytpv;

public interface CardWritingListener {
    public void onDone();
}
