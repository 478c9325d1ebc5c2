/*
 * Clicking records a highlight navigation with the analytics tracker and then launches the
 * featured products activity, passing index 2 in the extras bundle.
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
class OpenFeaturedProductsListener implements View.OnClickListener {
    private final HomeFragment owner;

    OpenFeaturedProductsListener(HomeFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        // track event
        try {
            // Tracking is best effort: any exception here is discarded so the screen still opens.
            AnalyticsTracker.getInstance(owner.getActivity()).logHighlightNavigation(1);
        } catch (Exception ignored) {
        }

        // open activity
        Intent i = new Intent().setClass(owner.context, FeaturedProductsActivity.class);
        Bundle b = new Bundle();
        b.putInt("index", 2);
        i.putExtras(b);
        owner.startActivity(i);
        // Only the transition needs the host activity, so a detached fragment skips it instead of
        // failing.
        if (owner.getActivity() != null) {
            owner.getActivity().overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
        }
    }

}
