/*
 * Reports a new quantity for the option at a list position.
 */
package com.symerix.catalog.products.product.attributes;

public interface AttributeQuantityListener {

    void onQuantityChanged(int position, int quantity);

}
