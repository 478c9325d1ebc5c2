/*
 * Receives the cart reply's coupons_available flag after each successful load.
 */
package com.symerix.cart;

public interface CouponsListener {
    public void onCouponsAvailable(boolean available);
}
