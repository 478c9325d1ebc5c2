package com.symerix.account.reviews;

import android.widget.AbsListView;

/**
 * Loads the next pending page once the last review is on screen and pendingPage is below
 * pendingPages.
 */
public class PendingReviewsScrollListener implements AbsListView.OnScrollListener {
    final CustomerReviewsActivity activity;

    // The minimum amount of items to have below your current scroll position
    // before loading more.
    private int visibleThreshold = 0;
    // The current offset index of data you have loaded
    private int lastLoadedItem = 0;
    // True if we are still waiting for the last set of data to load.
    private boolean loading = true;

    public PendingReviewsScrollListener(CustomerReviewsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // Drops the footer from the count; e.g. 10 reviews plus the footer gives 10.
        totalItemCount = totalItemCount - 1;
        if (loading) {
            // A count past the last seen one means the requested page has arrived.
            if (totalItemCount > lastLoadedItem) {
                loading = false;
                lastLoadedItem = totalItemCount;
                activity.pendingPage++;
            }
        }
        if (!loading && activity.pendingPage < activity.pendingPages && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
            activity.loadMorePending();
            loading = true;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView arg0, int arg1) {
    }
}
