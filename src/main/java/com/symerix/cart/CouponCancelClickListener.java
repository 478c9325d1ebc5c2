/*
 * Cancel button handler that only closes the coupon dialog. A pending coupon reply is later
 * ignored by the isAdded checks.
 */
package com.symerix.cart;

import android.view.View;

class CouponCancelClickListener implements View.OnClickListener {

    final CouponDialogFragment fragment;

    CouponCancelClickListener(CouponDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.dismiss();
    }
}
