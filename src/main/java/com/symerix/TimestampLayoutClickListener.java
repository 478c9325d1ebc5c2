/*
 * Click handler that saves the current epoch time through AppPreferences and then plays the
 * collapse animation on its layout.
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
class TimestampLayoutClickListener implements View.OnClickListener {
    private final HomeFragment owner;
    private final LinearLayout layout;

    TimestampLayoutClickListener(HomeFragment owner, LinearLayout layout) {
        this.owner = owner;
        this.layout = layout;
    }

    @Override
    public void onClick(View v) {
        // persist the current timestamp
        long timeMillis = new Date(System.currentTimeMillis()).getTime();
        // A new preferences object is built from the owner's current activity on each click rather
        // than kept in a field.
        AppPreferences prefs = new AppPreferences(owner.getActivity());
        prefs.setLastTimestamp(timeMillis);

        // collapse the layout
        ViewAnimator.collapse(layout, 5L);
    }
}
