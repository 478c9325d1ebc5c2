/*
 * Handles the cart's buy button when the host implements CheckoutListener: it logs a
 * checkout-start analytics event with the last totalization's value, which CartFragment shows as
 * the grand total, and then calls onCheckout.
 */
package com.symerix.cart;

import android.view.View;

import com.symerix.utils.analytics.AnalyticsTracker;

class BuyClickListener implements View.OnClickListener {

    final CartFragment fragment;

    BuyClickListener(CartFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (fragment.checkoutListener != null) {
            try {
                // Any exception here, such as totalizations still being null or empty before the
                // first load, is swallowed, so checkout goes ahead without the event.
                AnalyticsTracker.getInstance(fragment.getActivity()).logInitiateCheckout(fragment.totalizations.get(fragment.totalizations.size() - 1).getValue());
            } catch (Exception ignored) {
            }
            fragment.checkoutListener.onCheckout();

        }
    }
}
