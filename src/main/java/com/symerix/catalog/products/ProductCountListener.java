package com.symerix.catalog.products;

/**
 * Callback interface for listener of product count events
 */
public interface ProductCountListener {

	/**
	 * Receives how many products are loaded, or displayed after filtering.
	 */
	void onCountChanged(int count);
}
