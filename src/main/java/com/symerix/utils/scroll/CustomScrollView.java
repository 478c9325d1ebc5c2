/*
 * A ScrollView with no fading edge that intercepts a touch only when its own ScrollView logic
 * would and a gesture detector also judges the motion mainly vertical.
 */
package com.symerix.utils.scroll;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class CustomScrollView extends ScrollView {

    private final GestureDetector gestureDetector;

    public CustomScrollView(Context context, AttributeSet attributes) {
        super(context, attributes);
        gestureDetector = new GestureDetector(context, new VerticalScrollListener(this));
        setFadingEdgeLength(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Because && short-circuits, the detector is only fed events the superclass already chose
        // to intercept.
        return super.onInterceptTouchEvent(event) && gestureDetector.onTouchEvent(event);
    }

}
