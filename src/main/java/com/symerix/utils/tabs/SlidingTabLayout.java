/*
 * A horizontally scrolling tab bar for a CustomViewPager that builds one tab view per adapter page
 * inside a SlidingTabStrip, which draws the indicator. In paging mode, TabClickListener turns tab
 * clicks into page changes and TabPageChangeListener keeps indicator, scroll position, selected
 * state and title colors in step with the pager. In non-paging mode the pager stays on page 0 with
 * swiping off, and tab clicks only show a toast. Tabs are built inside setViewPager and
 * setViewPagerWithoutPaging, so custom tab view, even distribution and content descriptions must
 * be set before those calls.
 */
package com.symerix.utils.tabs;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.symerix.R;
import com.symerix.utils.font.TypefaceCache;

public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Inset of 24 dp kept left of a scrolled-to tab; at density 2 it is 48 px.
     */
    private final int edgePadding;
    CustomViewPager viewPager;
    /**
     * 0 means the selected tab's text takes its color from tabColorizer instead.
     */
    int selectedTextColor;
    /**
     * Set only by setCustomTabColorizer; it is read for the selected text color whenever
     * selectedTextColor is 0, so it must be set in that case.
     */
    TabColorizer tabColorizer;
    /**
     * 0 means tabs come from createDefaultTabView; otherwise this layout is inflated per tab and
     * tabViewTextId names its TextView.
     */
    int tabViewLayoutId;
    int tabViewTextId;
    final SlidingTabStrip tabStrip;
    private boolean distributeEvenly;
    /**
     * Accessibility descriptions keyed by tab index, applied only when tabs are built.
     */
    private final SparseArray<String> contentDescriptions = new SparseArray<>();
    /**
     * Listener for the embedding code; the pager's own listener slot is taken by
     * TabPageChangeListener, which forwards events here.
     */
    ViewPager.OnPageChangeListener pageChangeListener;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attributes) {
        this(context, attributes, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attributes, int defaultStyle) {
        super(context, attributes, defaultStyle);
        setHorizontalScrollBarEnabled(false);
        // Fill viewport stretches the strip to at least this view's width, which lets even
        // distribution spread tabs across the whole bar.
        setFillViewport(true);

        edgePadding = (int) (getResources().getDisplayMetrics().density * 24F);
        tabStrip = new SlidingTabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        tabStrip.setCustomColorizer(tabColorizer);
        this.tabColorizer = tabColorizer;
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    /**
     * Only affects the indicator: the strip drops its custom colorizer, while tabColorizer for
     * text stays as it was.
     */
    public void setSelectedIndicatorColors(int... colors) {
        tabStrip.setIndicatorColors(colors);
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    public void setCustomTabView(int layoutId, int textId) {
        tabViewLayoutId = layoutId;
        tabViewTextId = textId;
    }

    public void setViewPager(CustomViewPager viewPager) {
        // Clearing first makes a repeated call rebuild the tabs instead of appending duplicates; a
        // null pager leaves the strip empty.
        tabStrip.removeAllViews();
        this.viewPager = viewPager;
        if (viewPager != null) {
            this.viewPager.setPagingEnabled(true);
            viewPager.setOnPageChangeListener(new TabPageChangeListener(this));
            populateTabStrip();
        }
    }

    public void setViewPagerWithoutPaging(CustomViewPager viewPager) {
        tabStrip.removeAllViews();
        this.viewPager = viewPager;
        if (viewPager != null) {
            // Page 0 is set before building so the first tab is the one marked selected; no page
            // change listener is attached, so the indicator stays where the strip had it.
            this.viewPager.setCurrentItem(0);
            this.viewPager.setPagingEnabled(false);
            populateTabStripDisabled();
        }
    }

    public void setSelectedTextColor(int textTabColor) {
        selectedTextColor = textTabColor;
    }

    TextView createDefaultTabView(Context context) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14F);
        textView.setTypeface(TypefaceCache.getTypeface("opensans_semibold.ttf", context), Typeface.NORMAL);
        textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        textView.setTextColor(getResources().getColor(R.color.Black3));
        // Left, top and right padding is 16 dp and bottom 6 dp: at density 2 that is 32 and 12 px.
        int padding = (int) (getResources().getDisplayMetrics().density * 16F);
        int pdVertical = (int) (getResources().getDisplayMetrics().density * 6F);
        textView.setPadding(padding, padding, padding, pdVertical);
        return textView;
    }

    private void populateTabStrip() {
        PagerAdapter adapter = viewPager.getAdapter();
        TabClickListener tabClickListener = new TabClickListener(this);
        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView = null;
            TextView tabTitleView = null;
            if (tabViewLayoutId != 0) {
                // Inflating with the strip as parent but not attaching gives the view LinearLayout
                // params, which the even-distribution cast below relies on.
                tabView = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, tabStrip, false);
                tabTitleView = (TextView) tabView.findViewById(tabViewTextId);
            }

            if (tabView == null) {
                tabView = createDefaultTabView(getContext());
            }

            if (tabTitleView == null && TextView.class.isInstance(tabView)) {
                tabTitleView = (TextView) tabView;
            }
            assert tabTitleView != null;
            tabTitleView.setSingleLine();

            if (distributeEvenly) {
                // Zero width with weight 1 makes every tab take an equal share of the strip.
                final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                lp.width = 0;
                lp.weight = 1;
            }

            tabTitleView.setText(adapter.getPageTitle(i));
            // One listener instance serves all tabs; it finds the index by comparing the clicked
            // view.
            tabView.setOnClickListener(tabClickListener);
            String desc = contentDescriptions.get(i, null);
            if (desc != null) {
                tabView.setContentDescription(desc);
            }

            tabStrip.addView(tabView);
            // Only the current page's tab is marked and recolored; other tabs keep the color from
            // their layout or Black3.
            if (i == viewPager.getCurrentItem()) {
                tabView.setSelected(true);
                if (selectedTextColor == 0) {
                    tabTitleView.setTextColor(tabColorizer.getIndicatorColor(i));
                } else {
                    tabTitleView.setTextColor(selectedTextColor);
                }
            }
        }
    }

    /**
     * Same construction as populateTabStrip, but clicks show a toast and unselected titles are
     * colored Grey5.
     */
    private void populateTabStripDisabled() {
        PagerAdapter adapter = viewPager.getAdapter();
        NoGiftClickListener noGiftClickListener = new NoGiftClickListener(this);
        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView = null;
            TextView tabTitleView = null;
            if (tabViewLayoutId != 0) {
                tabView = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, tabStrip, false);
                tabTitleView = (TextView) tabView.findViewById(tabViewTextId);
            }

            if (tabView == null) {
                tabView = createDefaultTabView(getContext());
            }

            if (tabTitleView == null && TextView.class.isInstance(tabView)) {
                tabTitleView = (TextView) tabView;
            }

            tabTitleView.setSingleLine();

            if (distributeEvenly) {
                final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                lp.width = 0;
                lp.weight = 1;
            }

            tabTitleView.setText(adapter.getPageTitle(i));
            tabView.setOnClickListener(noGiftClickListener);
            String desc = contentDescriptions.get(i, null);
            if (desc != null) {
                tabView.setContentDescription(desc);
            }

            tabStrip.addView(tabView);
            if (i == viewPager.getCurrentItem()) {
                tabView.setSelected(true);
                if (selectedTextColor == 0) {
                    tabTitleView.setTextColor(tabColorizer.getIndicatorColor(i));
                } else {
                    tabTitleView.setTextColor(selectedTextColor);
                }
            } else {
                tabTitleView.setTextColor(this.getContext().getResources().getColor(R.color.Grey5));
            }
        }
    }

    public void setContentDescription(int i, String desc) {
        contentDescriptions.put(i, desc);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (viewPager != null) {
            scrollToTab(viewPager.getCurrentItem(), 0);
        }
    }

    /**
     * Scrolls the bar so tab i plus elementToCenter pixels sits edgePadding from the left edge,
     * and does nothing for an out-of-range index. Example: tab left 300, offset 50 and padding 48
     * give scrollTo(302).
     */
    final void scrollToTab(int i, int elementToCenter) {
        final int tabStripChildCount = tabStrip.getChildCount();
        if (tabStripChildCount == 0 || i < 0 || i >= tabStripChildCount) {
            return;
        }

        View selectedChild = tabStrip.getChildAt(i);
        if (selectedChild != null) {
            int targetScrollX = selectedChild.getLeft() + elementToCenter;
            // The first tab at rest gets no inset, so the bar scrolls to that tab's left edge
            // exactly.
            if (i > 0 || elementToCenter > 0) {
                targetScrollX -= edgePadding;
            }
            scrollTo(targetScrollX, 0);
        }
    }
}
