/*
 * Renders customer reviews as list rows and animates each row's criteria panel open or shut.
 * getView reuses a recycled row when one is given and finds its child views once through a
 * ReviewViewHolder kept in the view tag. It fills in the name, date, comment and mean score, then
 * compares the review's recommended flag with the selections list to decide whether to expand,
 * collapse, or simply show or hide the criteria layout. selections starts as a copy of the
 * recommended flags, so rows already recommended at construction count as expanded and do not
 * animate.
 */
package com.symerix.catalog.products.product;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.symerix.R;
import com.symerix.utils.animation.AnimationCallback;
import com.symerix.utils.animation.ViewAnimator;
import com.symerix.utils.font.TypefaceCache;
import com.symerix.utils.reviews.LayoutReviews;

import java.util.ArrayList;
import java.util.List;

public class ProductReviewAdapter extends ArrayAdapter<ReviewSummary> {

	private final Context context;
	/**
	 * For each position, whether that row's criteria panel is currently open; animation callbacks
	 * update it and every getView reads it.
	 */
	final ArrayList<Boolean> selections;

	public ProductReviewAdapter(Context context, int textViewResourceId, List<ReviewSummary> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
		selections = new ArrayList<Boolean>();
		for (int i = 0; i < objects.size(); i++) {
			selections.add(objects.get(i).isRecommended());
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = obtainRowView(convertView);
		ReviewViewHolder holder = getViewHolder(view);
		ReviewSummary review = getItem(position);
		// Name
		holder.nameView.setTypeface(TypefaceCache.getTypeface("opensans_semibold.ttf", context), Typeface.NORMAL);
		holder.nameView.setText(review.getCustomerName());
		// Date
		holder.dateView.setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", context), Typeface.NORMAL);
		holder.dateView.setText(review.getReviewDate());
		// Text
		holder.textView.setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", context), Typeface.NORMAL);
		// The comment is hidden when it is null, blank or exactly three dots.
		if (review.getComment() != null && !review.getComment().equals("...") && !review.getComment().trim().matches("")) {
			holder.textView.setText(review.getComment());
			holder.textView.setVisibility(View.VISIBLE);
		} else {
			holder.textView.setVisibility(View.GONE);
		}
		// Mean value
		holder.meanView.setTypeface(TypefaceCache.getTypeface("opensans_regular.ttf", context), Typeface.NORMAL);
		// A mean of 10.0 is shown as 10 so the full score drops its decimal; other values, e.g.
		// 8.5, are shown as given.
		if (review.getMeanValue().matches("10.0"))
			holder.meanView.setText("10");
		else
			holder.meanView.setText(review.getMeanValue());
		
		holder.ratingLayout.setReviews(review.getCriteria(), 1);
		if (review.getAttributeName() != null && !review.getAttributeName().matches("") && !review.getAttributeName().matches("null"))
			holder.ratingLayout.setAttribute(review.getAttributeName());
		// When both an attribute name and an option name are present, this second setAttribute
		// call runs last, so the layout ends up holding the option name and value.
		if (review.getOptionName()!= null && !review.getOptionName().matches("") && !review.getOptionName().matches("null"))
			holder.ratingLayout.setAttribute(review.getOptionName()+ ": "  + review.getOptionValue());
		// Expandable layout.
		while (selections.size() <= position) {
			selections.add(false);
		}
		if (review.isRecommended()) {
			holder.ratingLayout.setVisibility(View.VISIBLE);
			if (!selections.get(position)) {
				// Expands over 500 ms from the height the layout computes; only when the animation
				// finishes is this row marked open and every other row marked closed.
				ViewAnimator.expandWithCallbackFixed(holder.ratingLayout, holder.ratingLayout.computeHeight(), 500, new AnimationCallback() {
					@Override
					public void onAnimationDone() {
						for (int i = 0; i < selections.size(); i++) {
							if (i == position) {
								selections.set(position, true);
							} else {
								selections.set(i, false);
							}
						}
					}
				});
			}
		} else {
			if (selections.get(position)) {
				holder.ratingLayout.setVisibility(View.VISIBLE);
				// Made visible first so the collapse animation has something to shrink; the open
				// flag is cleared only after the animation ends.
				ViewAnimator.collapseWithCallbackFixed(holder.ratingLayout, 500, new AnimationCallback() {
					@Override
					public void onAnimationDone() {
						selections.set(position, false);
					}
				});
			} else {
				holder.ratingLayout.setVisibility(View.GONE);
			}
		}
		return view;
	}

	private View obtainRowView(View view) {
		if (view == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(R.layout.row_product_review, null);
		}
		return view;
	}

	private ReviewViewHolder getViewHolder(View view) {
		ReviewViewHolder holder;
		Object tag = view.getTag();
		// Builds the holder the first time an inflated row is bound and stores it in the tag; a
		// recycled row reuses its stored holder.
		if (tag == null || !(tag instanceof ReviewViewHolder)) {
			holder = new ReviewViewHolder();
			holder.nameView = (TextView) view.findViewById(R.id.tv_row_product_review_name);
			holder.dateView = (TextView) view.findViewById(R.id.tv_row_product_review_date);
			holder.textView = (TextView) view.findViewById(R.id.tv_row_product_review_text);
			holder.meanView = (TextView) view.findViewById(R.id.tv_row_product_review_mean);

			holder.ratingLayout = (LayoutReviews) view.findViewById(R.id.layout_row_product_reviews);
			view.setTag(holder);
		} else {
			holder = (ReviewViewHolder) tag;
		}
		return holder;
	}

}
