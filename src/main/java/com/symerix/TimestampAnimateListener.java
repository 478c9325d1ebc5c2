/*
 * Records the click time in app preferences and collapses the given layout, without opening any
 * screen afterwards.
 */
package com.symerix;

import android.view.View;
import android.widget.LinearLayout;

import com.symerix.prefs.AppPreferences;
import com.symerix.utils.animation.ViewAnimator;

import java.util.Date;

/**
 * Stores the current timestamp and collapses the layout.
 */
class TimestampAnimateListener implements View.OnClickListener {
    private final HomeFragment owner;
    private final LinearLayout layout;

    TimestampAnimateListener(HomeFragment owner, LinearLayout layout) {
        this.owner = owner;
        this.layout = layout;
    }

    @Override
    public void onClick(View v) {
        // persist the current timestamp
        long timeMillis = new Date(System.currentTimeMillis()).getTime();
        // getActivity is passed here without a null check, unlike in the referrals listener.
        AppPreferences prefs = new AppPreferences(owner.getActivity());
        // The stored value is the epoch milliseconds taken at the moment of the click.
        prefs.setLastTimestamp(timeMillis);

        // collapse the layout
        ViewAnimator.collapse(layout, 5L);
    }
}
