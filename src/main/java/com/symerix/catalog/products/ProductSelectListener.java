package com.symerix.catalog.products;

/**
 * Callback interface for listener of product select events
 */
public interface ProductSelectListener {

	/**
	 * Receives the id of a product tapped in the list view.
	 */
	void onProductSelected(String productId);
}
