/*
 * Callback through which the stock-alert dialog reports success or failure, a message and the
 * product id to its host.
 */
package com.symerix.catalog.products.product;

public interface LetMeKnowListener {

    void onLetMeKnowResult(boolean success, String message, String pid);

}
