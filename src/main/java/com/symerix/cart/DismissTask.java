/*
 * Closes the coupon dialog; showSuccess posts it with a 2 s delay.
 */
package com.symerix.cart;

class DismissTask implements Runnable {

    final CouponDialogFragment fragment;

    DismissTask(CouponDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.dismiss();
    }
}
