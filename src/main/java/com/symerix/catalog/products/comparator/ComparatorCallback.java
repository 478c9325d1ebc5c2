/*
 * Receives a request outcome: status 0 success, -1 failure with message, -2 cancelled.
 */
package com.symerix.catalog.products.comparator;

public interface ComparatorCallback{
	void onResult(int status, String error);
}
