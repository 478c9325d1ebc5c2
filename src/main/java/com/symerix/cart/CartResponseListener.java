/*
 * Handles the full-cart reply. On success it passes the response's cart, totalization and image
 * data to CartFragment in that order, stores the server's item count, toggles the empty view, and
 * forwards flash offers and coupon availability to the host. A result.error flag shows its
 * description as a toast instead. Any exception is printed, and the remaining steps are skipped.
 */
package com.symerix.cart;

import android.view.View;

import com.android.volley.Response;

import org.json.JSONObject;

class CartResponseListener implements Response.Listener<JSONObject> {

    final CartFragment fragment;

    CartResponseListener(CartFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResponse(JSONObject response) {

        // Hidden before parsing, so the row buttons are re-enabled even when parsing throws.
        fragment.progressBar.setVisibility(View.GONE);

        try {

            if (response.optJSONObject("result").optBoolean("error")) {
                fragment.showToast(response.optJSONObject("result").optString("description"));
            } else {
                JSONObject data = response.optJSONObject("response");
                String currency = data.optString("currency");
                fragment.showProducts(data.optJSONArray("cart"), currency);
                fragment.showTotalizations(data.optJSONArray("totalization"));
                fragment.showIncludes(data);
                int numberOfItems = data.optInt("cart_items");
                fragment.cartStore.setCartNumItems(numberOfItems);

                // The empty view follows the server's cart_items count, not the size of the parsed
                // list.
                if (numberOfItems == 0) {
                    fragment.emptyLayout.setVisibility(View.VISIBLE);
                } else {
                    fragment.emptyLayout.setVisibility(View.GONE);
                }

                if (data.optJSONArray("flash") != null) {
                    fragment.flashListener.onFlashOffers(data.optJSONArray("flash"));
                }

                if (fragment.couponsListener != null) {
                    // notify listener that coupons are available
                    fragment.couponsListener.onCouponsAvailable(data.optBoolean("coupons_available"));
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
