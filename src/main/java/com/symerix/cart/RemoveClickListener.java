/*
 * Delete button handler: when no cart request is pending, it deletes the row's product at once and
 * logs a remove-from-cart event before the server answers.
 */
package com.symerix.cart;

import android.view.View;

import com.symerix.analytics.AnalyticsTracker;

class RemoveClickListener implements View.OnClickListener {

    final CartFragment fragment;

    RemoveClickListener(CartFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (fragment.progressBar.getVisibility() == View.GONE) {
            CartItem item = (CartItem) fragment.adapter.getItem((Integer) v.getTag());
            // directly remove
            fragment.removeItem(item.getItemId());
            AnalyticsTracker.trackRemoveFromCart(fragment.context, item);
        }
    }
}
