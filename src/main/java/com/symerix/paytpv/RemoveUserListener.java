/*
 * Removal outcome: a plain success signal, or an error code and a message.
 */
package com.symerix.paytpv;

public interface RemoveUserListener {

    public void onRemoved();

    public void onError(int errorCode, String errorMessage);
}
