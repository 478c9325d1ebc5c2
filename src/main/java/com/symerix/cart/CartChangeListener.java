/*
 * Called after each successful quantity change or item removal.
 */
package com.symerix.cart;

public interface CartChangeListener {
    void onCartChanged();
}
