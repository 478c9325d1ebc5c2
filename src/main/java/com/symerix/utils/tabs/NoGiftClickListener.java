/*
 * Click handler that SlidingTabLayout gives every tab in its non-paging mode; a click shows the
 * product_attribute_no_gift string as a short toast, using the tab layout's context.
 */
package com.symerix.utils.tabs;

import android.view.View;
import android.widget.Toast;

import com.symerix.R;

class NoGiftClickListener implements View.OnClickListener {

    final SlidingTabLayout tabLayout;

    NoGiftClickListener(SlidingTabLayout slidingTabLayout) {
        tabLayout = slidingTabLayout;
    }

    @Override
    public void onClick(View view) {
        Toast.makeText(tabLayout.getContext(), tabLayout.getContext().getString(R.string.product_attribute_no_gift), Toast.LENGTH_SHORT).show();
    }
}
