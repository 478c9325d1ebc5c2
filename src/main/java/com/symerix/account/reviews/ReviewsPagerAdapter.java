/*
 * Supplies the reviews ViewPager with two fixed pages: position 0 is the pending list and position
 * 1 the published list. Each page is either the activity's ListView or, when that list has no
 * reviews, a centred grey TextView with an empty message. Tab titles append the totals passed to
 * the constructor, so they keep those values until a new adapter is built.
 */
package com.symerix.account.reviews;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.symerix.R;

class ReviewsPagerAdapter extends PagerAdapter {
    private final Context context;
    private final ListView publishedList;
    private final int publishedCount;
    private final ListView pendingList;
    private final int pendingCount;

    public ReviewsPagerAdapter(Context context, ListView publishedList, int publishedCount, ListView pendingList, int pendingCount) {
        this.context = context;
        this.publishedList = publishedList;
        this.pendingList = pendingList;

        this.publishedCount = publishedCount;
        this.pendingCount = pendingCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // For example, with pendingCount 3 the first tab shows the pending label followed by "
        // (3)"; any position other than 0 gets the published label.
        return position == 0 ?
                context.getString(R.string.customer_reviews_tab_pending) + " (" + pendingCount + ")" :
                context.getString(R.string.customer_reviews_tab_reviews) + " (" + publishedCount + ")";
    }

    @Override
    public int getCount() {
        return (2);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflando la vista en el viewpager
        View view = null;

        switch (position) {
            case 0:
                // The list adapter also counts the loading footer
                if (pendingList.getAdapter().getCount() - pendingList.getFooterViewsCount() == 0) {
                    TextView tvWishlistEmpty = new TextView(context);
                    view = tvWishlistEmpty;
                    tvWishlistEmpty.setText(context.getString(R.string.customer_reviews_pending_empty));
                    tvWishlistEmpty.setTextColor(context.getResources().getColor(R.color.Grey1));
                    tvWishlistEmpty.setGravity(Gravity.CENTER);
                    container.addView(view);
                } else {
                    view = pendingList;
                    container.addView(pendingList);
                }
                break;

            case 1:
                // The list's adapter count includes the footer, so one footer and no reviews gives
                // 1 - 1 = 0 and the empty message is shown.
                if (publishedList.getAdapter().getCount() - publishedList.getFooterViewsCount() == 0) {
                    TextView tvWishlistEmpty = new TextView(context);
                    view = tvWishlistEmpty;
                    tvWishlistEmpty.setText(context.getString(R.string.customer_reviews_empty));
                    tvWishlistEmpty.setTextColor(context.getResources().getColor(R.color.Grey1));
                    tvWishlistEmpty.setGravity(Gravity.CENTER);
                    container.addView(view);
                } else {
                    view = publishedList;
                    container.addView(publishedList);
                }
                break;
        }

        return (view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // View does not override equals, so this is an identity check between the page view and
        // the object returned by instantiateItem.
        return view.equals(object);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes whichever view instantiateItem added, either the list or the empty-message
        // TextView.
        container.removeView((View) object);
    }
}
