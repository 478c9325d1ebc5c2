package com.symerix.utils.gridviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * The GridView the referrals screen uses. No header or footer view is ever added to it, so
 * getHeaderViewCount() is 0 and item positions are the adapter's own.
 */
public class GridViewWithHeaderAndFooter extends GridView {

    public GridViewWithHeaderAndFooter(Context context) {
        super(context);
    }

    public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public int getHeaderViewCount() {
        return 0;
    }
}
