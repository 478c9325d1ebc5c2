/*
 * Receives the new count after each plus or minus click in QuantitySelectorLayout.
 */
package com.symerix.utils.selectors;

public interface QuantityChangeListener {

    public void onQuantityChanged(int quantity);

}
