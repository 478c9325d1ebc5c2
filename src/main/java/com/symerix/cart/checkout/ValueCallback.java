/*
 * Single-method callback delivering a string value to the implementer.
 */
package com.symerix.cart.checkout;

public interface ValueCallback {

	public void onValue(String value);
}
