/*
 * Gesture listener that CustomScrollView feeds intercepted events into; it reports a scroll as
 * handled only when it moves more vertically than horizontally.
 */
package com.symerix.utils.scroll;

import android.view.GestureDetector;
import android.view.MotionEvent;

class VerticalScrollListener extends GestureDetector.SimpleOnGestureListener {

    final CustomScrollView scrollView;

    VerticalScrollListener(CustomScrollView customScrollview) {
        scrollView = customScrollview;
    }

    @Override
    public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float distanceX, float distanceY) {
        // Example: distanceX 5 and distanceY -12 give true, while equal distances give false.
        return Math.abs(distanceY) > Math.abs(distanceX);
    }
}
