/*
 * Plus button handler: when no cart request is pending, it asks for the row's units plus one
 * (units "3" sends 4) and logs an add-to-cart event.
 */
package com.symerix.cart;

import android.view.View;

import com.symerix.analytics.AnalyticsTracker;

class IncrementClickListener implements View.OnClickListener {

    final CartFragment fragment;

    IncrementClickListener(CartFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (fragment.progressBar.getVisibility() == View.GONE) {
            // The button's tag is read as the row position in the adapter.
            CartItem item = (CartItem) fragment.adapter.getItem((Integer) v.getTag());
            fragment.updateQuantity(item.getItemId(), Integer.parseInt(item.getUnits()) + 1);
            AnalyticsTracker.trackAddToCartItem(fragment.context, item);
        }
    }
}
