/*
 * Receives the newly selected option together with the sending fragment's tag.
 */
package com.symerix.catalog.products.product.attributes;

public interface AttributeFragmentListener {

    void onAttributeSelected(Attribute attribute, String tag);

}
