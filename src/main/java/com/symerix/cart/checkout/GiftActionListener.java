/*
 * Receives a chosen gift, whether it has attributes, and whether points pay for it.
 */
package com.symerix.cart.checkout;

public interface GiftActionListener {

	public void onGiftAction(GiftItem item, boolean hasAttributes, boolean isBuyWithPoints);
}
