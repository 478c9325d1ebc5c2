/*
 * Once the observed layout has been laid out, starts an expand animation from its measured height
 * and then unregisters itself, so the expansion runs a single time.
 */
package com.symerix;

import android.os.Build;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import com.symerix.utils.animation.ViewAnimator;

/**
 * Expands the layout once it has been laid out, then stops listening.
 */
class LayoutHeightAltListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private final HomeFragment owner;
    private final LinearLayout layout;

    LayoutHeightAltListener(HomeFragment owner, LinearLayout layout) {
        this.owner = owner;
        this.layout = layout;
    }

    @Override
    public void onGlobalLayout() {
        ViewAnimator.expand(layout, layout.getHeight(), 8L);
        // Removal uses the older method name below API level 16 and the newer one from 16 on.
        if (Build.VERSION.SDK_INT < 16) {
            layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        } else {
            layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
    }
}
