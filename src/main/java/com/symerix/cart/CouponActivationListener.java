/*
 * Host callback fired as soon as the coupon dialog reports success.
 */
package com.symerix.cart;

public interface CouponActivationListener {
    public void onCouponActivated();
}
