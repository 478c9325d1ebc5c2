package com.symerix.account.reviews;

import android.widget.AbsListView;

/**
 * Loads the next published page once the last review is on screen and publishedPage is below
 * publishedPages.
 */
public class PublishedReviewsScrollListener implements AbsListView.OnScrollListener {
    final CustomerReviewsActivity activity;

    // The minimum amount of items to have below your current scroll position
    // before loading more.
    private int visibleThreshold = 0;
    // The current offset index of data you have loaded
    private int lastLoadedItem = 0;
    // True if we are still waiting for the last set of data to load.
    private boolean loading = true;

    public PublishedReviewsScrollListener(CustomerReviewsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // Drops the footer from the count; e.g. 10 reviews plus the footer gives 10.
        totalItemCount = totalItemCount - 1;
        if (loading) {
            if (totalItemCount > lastLoadedItem) {
                loading = false;
                lastLoadedItem = totalItemCount;
                activity.publishedPage++;
            }
        }
        // With threshold 0: 20 rows, 5 visible and first visible 15 gives 15 <= 15, which starts a
        // load.
        if (!loading && activity.publishedPage < activity.publishedPages && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
            activity.loadMorePublished();
            loading = true;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView arg0, int arg1) {
    }
}
