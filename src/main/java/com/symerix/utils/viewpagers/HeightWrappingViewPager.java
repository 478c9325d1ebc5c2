/*
 * Makes a ViewPager take the height of its first child when its height is only capped, by
 * measuring itself twice.
 */
package com.symerix.utils.viewpagers;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/** Vista para ViewPagers que adapta su tamaño en función de la altura de su primera vista hija. */
public class HeightWrappingViewPager extends ViewPager {

    public HeightWrappingViewPager(Context context) {
        super(context);
    }

    public HeightWrappingViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The first pass sets the width and the height cap that the child measurement below relies
        // on.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Only AT_MOST specs are adjusted; EXACTLY and UNSPECIFIED keep the first-pass size.
        boolean wrapHeight = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST;
        if (wrapHeight) {

            int height = getMeasuredHeight();
            int width = getMeasuredWidth();

            int newWidthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);

            if (getChildCount() > 0) {
                View child = getChildAt(0);
                // With a cap of 800 and a first child measuring 300, the pager becomes 300 high;
                // with no children it keeps the first-pass height.
                child.measure(newWidthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
                height = child.getMeasuredHeight();
            }

            int newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

            super.onMeasure(newWidthMeasureSpec, newHeightMeasureSpec);
        }
    }
}
