/*
 * Pages the reviews list by advancing the activity's currentPage when the list grows and calling
 * loadMoreReviews once the list's end scrolls into view.
 */
package com.symerix.catalog.products.product;

import android.widget.AbsListView;

public class ReviewsScrollListener implements AbsListView.OnScrollListener {

    final ProductReviewsActivity activity;
    private int visibleThreshold;
    private int lastPosition;
    private boolean readyToLoad;

    public ReviewsScrollListener(ProductReviewsActivity activity) {
        this.activity = activity;
        visibleThreshold = 0;
        lastPosition = 0;
        readyToLoad = true;
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        int lastItem = totalItemCount - 1;
        // readyToLoad alternates: growth past lastPosition bumps the page and disarms, and a load
        // request re-arms it. Example: with 10 items, 5 visible starting at row 4, 9 - 5 <= 4
        // holds, so exactly one load fires.
        if (readyToLoad && lastItem > lastPosition) {
            readyToLoad = false;
            lastPosition = lastItem;
            activity.currentPage++;
        }
        if (activity.currentPage < activity.totalPages && !readyToLoad && (lastItem
                - visibleItemCount <= (visibleThreshold + firstVisibleItem))) {
            activity.loadMoreReviews(activity.productId);
            readyToLoad = true;
        }
    }
}
