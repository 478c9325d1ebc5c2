/*
 * Runs an expand animation on the given layout after a global layout pass, using the height
 * measured at that point, then detaches itself from the view tree observer.
 */
package com.symerix;

import android.os.Build;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import com.symerix.utils.animation.ViewAnimator;

/**
 * Expands the layout once it has been laid out, then stops listening.
 */
class LayoutHeightListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private final HomeFragment owner;
    private final LinearLayout layout;

    LayoutHeightListener(HomeFragment owner, LinearLayout layout) {
        this.owner = owner;
        this.layout = layout;
    }

    @Override
    public void onGlobalLayout() {
        // Reading getHeight inside this callback gives the size from the layout pass that just
        // completed.
        ViewAnimator.expand(layout, layout.getHeight(), 8L);
        if (Build.VERSION.SDK_INT < 16) {
            layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        } else {
            layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
    }
}
