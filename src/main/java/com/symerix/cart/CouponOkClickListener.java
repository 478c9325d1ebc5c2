/*
 * OK button handler with two modes: before a coupon is applied it submits non-empty input, and
 * afterwards it only closes the dialog.
 */
package com.symerix.cart;

import android.view.View;

class CouponOkClickListener implements View.OnClickListener {

    final CouponDialogFragment fragment;

    CouponOkClickListener(CouponDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (!fragment.couponApplied) {
            // matches("") is true only for the empty string, so whitespace-only input is still
            // sent.
            if (fragment.couponInput.getText() != null && !fragment.couponInput.getText().toString().matches("")) {
                String coupon = fragment.couponInput.getText().toString();
                // The old message is hidden before sending, so it does not sit beside the spinner.
                fragment.hideResult();
                fragment.applyCoupon(coupon);
            }
        } else {
            fragment.dismiss();
        }
    }
}
