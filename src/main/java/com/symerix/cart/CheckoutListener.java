/*
 * Fired by the buy button when the hosting activity implements it.
 */
package com.symerix.cart;

public interface CheckoutListener {
    public void onCheckout();
}
