/*
 * Registered on the pager by SlidingTabLayout.setViewPager, it mirrors pager events onto the tab
 * bar and then forwards each one to the layout's pageChangeListener. Scrolling moves the strip's
 * indicator and the bar's scroll position, while selection updates selected flags and title
 * colors.
 */
package com.symerix.utils.tabs;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.symerix.R;

class TabPageChangeListener implements ViewPager.OnPageChangeListener {

    /**
     * Last state from onPageScrollStateChanged; 0 is ViewPager.SCROLL_STATE_IDLE.
     */
    private int scrollState;
    final SlidingTabLayout tabLayout;

    TabPageChangeListener(SlidingTabLayout slidingTabLayout) {
        tabLayout = slidingTabLayout;
    }

    @Override
    public void onPageScrolled(int position, float offset, int offsetPixels) {
        int tabStripChildCount = tabLayout.tabStrip.getChildCount();
        if (tabStripChildCount == 0 || position < 0 || position >= tabStripChildCount) {
            return;
        }
        tabLayout.tabStrip.setScrollPosition(position, offset);
        View selectedTitle = tabLayout.tabStrip.getChildAt(position);
        // The bar follows the drag by that fraction of the tab width: width 200 at offset 0.5 adds
        // 100 px.
        int extraOffset = selectedTitle != null ? (int) ((float) selectedTitle.getWidth() * offset) : 0;
        tabLayout.scrollToTab(position, extraOffset);
        if (tabLayout.pageChangeListener != null) {
            tabLayout.pageChangeListener.onPageScrolled(position, offset, offsetPixels);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        scrollState = state;
        if (tabLayout.pageChangeListener != null) {
            tabLayout.pageChangeListener.onPageScrollStateChanged(state);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Only when idle; otherwise onPageScrolled keeps moving the indicator as the pager
        // scrolls.
        if (scrollState == 0) {
            tabLayout.tabStrip.setScrollPosition(position, 0.0F);
            tabLayout.scrollToTab(position, 0);
        }
        for (int i = 0; i < tabLayout.tabStrip.getChildCount(); i++) {
            tabLayout.tabStrip.getChildAt(i).setSelected(position == i);
        }
        if (tabLayout.pageChangeListener != null) {
            tabLayout.pageChangeListener.onPageSelected(position);
        }

        // update tab text colors for the selected page
        for (int i = 0; i < tabLayout.tabStrip.getChildCount(); i++) {
            View currentTab = tabLayout.tabStrip.getChildAt(i);
            TextView currentTitle = null;

            // Finds each tab's title the way the tab was built: by tabViewTextId for custom
            // layouts, else the tab itself if it is a TextView.
            if (tabLayout.tabViewLayoutId != 0) {
                currentTitle = (TextView) currentTab.findViewById(tabLayout.tabViewTextId);
            }

            if (currentTab == null) {
                currentTab = tabLayout.createDefaultTabView(tabLayout.getContext());
            }

            if (currentTitle == null && TextView.class.isInstance(currentTab)) {
                currentTitle = (TextView) currentTab;
            }

            // The selected title takes selectedTextColor, or tabColorizer's color when that is 0;
            // all others return to Black3, the default tab color.
            if (position == i) {
                if (tabLayout.selectedTextColor == 0) {
                    currentTitle.setTextColor(tabLayout.tabColorizer.getIndicatorColor(position));
                } else {
                    currentTitle.setTextColor(tabLayout.selectedTextColor);
                }
            } else {
                currentTitle.setTextColor(tabLayout.getResources().getColor(R.color.Black3));
            }
        }
    }
}
