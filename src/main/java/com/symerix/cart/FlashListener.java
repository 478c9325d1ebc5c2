/*
 * Receives the cart reply's flash array whenever that array is present.
 */
package com.symerix.cart;

import org.json.JSONArray;

public interface FlashListener {
    public void onFlashOffers(JSONArray flashOffers);
}
