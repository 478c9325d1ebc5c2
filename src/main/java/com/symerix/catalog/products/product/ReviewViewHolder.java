/*
 * Caches one review row's child views so ProductReviewAdapter looks them up only once.
 */
package com.symerix.catalog.products.product;

import android.widget.TextView;

import com.symerix.utils.reviews.LayoutReviews;

class ReviewViewHolder {
    public TextView nameView;
    public TextView dateView;
    public TextView textView;
    public TextView meanView;

    public LayoutReviews ratingLayout;
}
