/*
 * Passes every touch on the attached view to the owner fragment's gesture detector.
 */
package com.symerix;

import android.view.MotionEvent;
import android.view.View;

/**
 * Forwards touch events to the owner's gesture detector.
 */
class TouchEventForwarder implements View.OnTouchListener {
    private final HomeFragment owner;

    TouchEventForwarder(HomeFragment owner) {
        this.owner = owner;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        owner.gestureDetector.onTouchEvent(event);
        // Returning true consumes the event, so the view's own touch handling does not receive it.
        return true;
    }
}
