/*
 * Card registration outcome: a user id and token, or an error code and a message.
 */
package com.symerix.paytpv;

public interface PayTpvCallback {

    public void onSuccess(String userId, String userToken);

    public void onError2(int errorCode, String errorMessage);
}
