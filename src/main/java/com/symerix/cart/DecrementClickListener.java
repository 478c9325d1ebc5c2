/*
 * Minus button handler: when no cart request is pending, it asks for the row's units minus one and
 * logs a remove-from-cart event.
 */
package com.symerix.cart;

import android.view.View;

import com.symerix.analytics.AnalyticsTracker;

class DecrementClickListener implements View.OnClickListener {

    final CartFragment fragment;

    DecrementClickListener(CartFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (fragment.progressBar.getVisibility() == View.GONE) {
            CartItem item = (CartItem) fragment.adapter.getItem((Integer) v.getTag());
            // Acts only above one unit, so this button never takes a line to zero. For example,
            // units "3" sends 2, and units "1" does nothing.
            if (Integer.parseInt(item.getUnits()) > 1) {
                fragment.updateQuantity(item.getItemId(), Integer.parseInt(item.getUnits()) - 1);
                AnalyticsTracker.trackRemoveFromCart(fragment.context, item);
            }
        }
    }
}
