/*
 * On click, stores the current time in app preferences, then collapses the given layout and,
 * through an OpenReferralsCallback, opens the referrals screen once the collapse finishes. Both
 * steps are skipped when the fragment has no host activity.
 */
package com.symerix;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.symerix.prefs.AppPreferences;
import com.symerix.utils.animation.AnimationCallback;
import com.symerix.utils.animation.ViewAnimator;

import java.util.Date;

class ReferralsAnimateListener implements View.OnClickListener {
    final HomeFragment owner;
    private final LinearLayout layout;

    ReferralsAnimateListener(HomeFragment owner, LinearLayout layout) {
        this.owner = owner;
        this.layout = layout;
    }

    @Override
    public void onClick(View v) {
        // persist the current timestamp
        Activity activity = owner.getActivity();
        if (activity != null) {
            // Wrapping the millis in a Date and reading getTime yields the same value as
            // System.currentTimeMillis.
            long timeMillis = new Date(System.currentTimeMillis()).getTime();
            AppPreferences prefs = new AppPreferences(activity);
            prefs.setLastTimestamp(timeMillis);

            // collapse the layout, then open the referrals screen
            AnimationCallback callback = new OpenReferralsCallback(this);
            ViewAnimator.collapseWithCallback(layout, 5L, callback);
        }
    }
}
