/*
 * Single-method callback reporting a boolean enabled or disabled state.
 */
package com.symerix.cart.checkout;

public interface ToggleCallback {
	
	public void onToggle(boolean enabled);
}
