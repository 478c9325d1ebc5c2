/*
 * Single-method callback that hands a string input to the implementer.
 */
package com.symerix.cart.checkout;

public interface InputCallback {
	
	public void onInput(String input);
}
