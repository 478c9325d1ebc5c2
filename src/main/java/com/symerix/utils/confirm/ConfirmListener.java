package com.symerix.utils.confirm;

/**
 * Answer from a ConfirmDialog: true for yes, false for no, with the request code the dialog was
 * created with, so one listener can tell several confirmations apart.
 */
public interface ConfirmListener {

    public void onConfirmResult(boolean answer, int requestCode);
}
