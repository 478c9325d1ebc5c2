/*
 * Single-method callback that carries no data; implementers react in onAction.
 */
package com.symerix.cart.checkout;

public interface ActionCallback {

	public void onAction();
}
