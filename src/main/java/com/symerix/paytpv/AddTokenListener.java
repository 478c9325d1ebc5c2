/*
 * Callback pair for adding a card token: plain success, or an error code with a message.
 */
package com.symerix.paytpv;

public interface AddTokenListener {

    public void onTokenAdded();

    public void onError(int errorCode, String errorMessage);
}
