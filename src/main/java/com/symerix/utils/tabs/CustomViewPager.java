/*
 * A ViewPager whose swipe paging can be switched off: while pagingEnabled is false both touch
 * handlers return false, so touches go elsewhere, yet setCurrentItem still changes pages. Paging
 * starts enabled, and SlidingTabLayout toggles it.
 */
package com.symerix.utils.tabs;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager {

    private boolean pagingEnabled = true;

    public CustomViewPager(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        return pagingEnabled && super.onTouchEvent(motionEvent);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        return pagingEnabled && super.onInterceptTouchEvent(motionEvent);
    }

    public void setPagingEnabled(boolean isEnabled) {
        pagingEnabled = isEnabled;
    }

    public boolean isPagingEnabled() {
        return pagingEnabled;
    }
}
