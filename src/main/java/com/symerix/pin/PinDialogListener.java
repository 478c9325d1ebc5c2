/*
 * Callbacks PinDialog sends on success, on cancel and on forgotten PIN.
 */
package com.symerix.pin;

public interface PinDialogListener {

    void onSuccess(String msg);

    void onCanceled(String msg);

    void onForgotPin();
}
