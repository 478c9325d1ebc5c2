/*
 * Shared click handler for paging-mode tabs: it finds the clicked view's index among the strip's
 * children and moves the pager there, which then drives TabPageChangeListener.
 */
package com.symerix.utils.tabs;

import android.view.View;

class TabClickListener implements View.OnClickListener {

	final SlidingTabLayout tabLayout;

    TabClickListener(SlidingTabLayout slidingTabLayout) {
        tabLayout = slidingTabLayout;
    }

    @Override
    public void onClick(View view) {
        for (int i = 0; i < tabLayout.tabStrip.getChildCount(); i++) {
            if (view == tabLayout.tabStrip.getChildAt(i)) {
                tabLayout.viewPager.setCurrentItem(i);
                return;
            }
        }
    }
}
