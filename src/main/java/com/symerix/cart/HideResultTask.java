/*
 * Hides the coupon result message; showError schedules it after 5 s, replacing earlier posts.
 */
package com.symerix.cart;

class HideResultTask implements Runnable {

    final CouponDialogFragment fragment;

    HideResultTask(CouponDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.hideResult();
    }
}
