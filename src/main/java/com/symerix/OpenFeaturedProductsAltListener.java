/*
 * Logs a highlight navigation event, then opens the featured products activity with index 2 in its
 * extras and a horizontal fade. Analytics failures are swallowed, so they never block navigation.
 */
package com.symerix;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.symerix.cms.FeaturedProductsActivity;
import com.symerix.utils.analytics.AnalyticsTracker;

/**
 * Listener that opens the featured products screen.
 */
class OpenFeaturedProductsAltListener implements View.OnClickListener {
    private final HomeFragment owner;

    OpenFeaturedProductsAltListener(HomeFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        // track event
        try {
            AnalyticsTracker.getInstance(owner.getActivity()).logHighlightNavigation(1);
        } catch (Exception ignored) {
        }

        // open activity
        Intent i = new Intent().setClass(owner.context, FeaturedProductsActivity.class);
        Bundle b = new Bundle();
        b.putInt("index", 2);
        i.putExtras(b);
        owner.startActivity(i);
        // Only the transition needs the host activity, so it is the only step guarded by this
        // check.
        if (owner.getActivity() != null) {
            owner.getActivity().overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
        }
    }

}
