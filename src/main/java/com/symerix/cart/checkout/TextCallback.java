/*
 * Single-method callback delivering a text string to the implementer.
 */
package com.symerix.cart.checkout;

public interface TextCallback {

	public void onText(String text);
}
