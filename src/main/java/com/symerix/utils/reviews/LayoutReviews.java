/*
 * Shows read-only review scores as labelled bars, either in one column or split across two. It can
 * also show a mean score with a review count, an optional attribute line and a "show reviews"
 * link. computeHeight estimates the laid-out height from the rows in the primary column and
 * whether an attribute is set, so call it after setReviews and setAttribute.
 */
package com.symerix.utils.reviews;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.symerix.R;
import com.symerix.utils.font.TypefaceCache;

import java.util.ArrayList;

public class LayoutReviews extends LinearLayout{
	private final Context context;
	
	private LinearLayout container;
	private LinearLayout secondaryContainer;
	/**
	 * Holds null unless setAttribute received non-blank text; computeHeight reads it.
	 */
	private String attribute = null;
	
	public LayoutReviews(Context context) {
		super(context);
		this.context = context;
		initViews();
	}

	public LayoutReviews(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initViews();
	}
	
	void initViews(){
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService
				(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.layout_reviews, this, true);
		container = (LinearLayout) findViewById(R.id.layout_rewiews_container);
		secondaryContainer = (LinearLayout) findViewById(R.id.layout_rewiews_container_b);
	}
	
	public void setReviews(ArrayList<ReviewScore> reviews, int type) { 
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService
				(Context.LAYOUT_INFLATER_SERVICE);
		container.removeAllViews();
		
		// Type 0, or a single review, uses one column and hides the second.
		if (type == 0 || reviews.size() == 1){
			secondaryContainer.setVisibility(View.GONE);	
		}
		else{
			secondaryContainer.setVisibility(View.VISIBLE);	
			secondaryContainer.removeAllViews();
		}
		for(int i=0;i<reviews.size();i++){
			LinearLayout componet = (LinearLayout) inflater.inflate(R.layout.component_review, container, false);
			TextView criteriaNameView = (TextView) componet.findViewById(R.id.tv_review_criteria);
			criteriaNameView.setTypeface(TypefaceCache.getTypeface("opensans_regular.ttf", getContext()), Typeface.NORMAL);
			criteriaNameView.setText(reviews.get(i).getName());
			TextView valueView = (TextView) componet.findViewById(R.id.tv_review_value);
			valueView.setTypeface(TypefaceCache.getTypeface("opensans_regular.ttf", getContext()), Typeface.NORMAL);
			// Type 0 shows one decimal, so 7.26 becomes round(72.6) / 10 = "7.3"; other types show
			// the rounded whole number, "7".
			valueView.setText(type == 0?
					String.format("%.1f", (float)Math.round(reviews.get(i).getScore()*10)/10).replaceAll(",", ".")
					: String.valueOf(Math.round(reviews.get(i).getScore()))); 
			View on = componet.findViewById(R.id.view_review_value_on);
			View off = componet.findViewById(R.id.view_review_value_off); 
			// Scores are treated as 0 to 10: the filled and empty parts get weights score and 10
			// minus score, so 7.26 fills about 73 percent of the bar.
			on.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, reviews.get(i).getScore()));
			off.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 10-reviews.get(i).getScore()));
			// Some logic to determine on which column the component should be placed
			if (type != 0 && isOdd(i))
				secondaryContainer.addView(componet);
			else
				container.addView(componet);
		}
	} 
	
	/**
	 * Adds 30 dp for the attribute line, a flat 10 px, and 38 dp per row in the primary column
	 * only. At density 2, with an attribute and 4 rows, that is 60 + 10 + 304 = 374 px.
	 */
	public int computeHeight(){
		int height = 0;
		if (container != null){
			if (attribute != null)
				height += dpToPx(30);
			height += 10;
			height += dpToPx(container.getChildCount() * 38);
		}
		return height;
	}
	
	private int dpToPx(int dp){
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
				dp, getContext().getResources().getDisplayMetrics())); 
	}
	
	private boolean isOdd( int val ) { 
		 // Testing the low bit puts rows 1, 3, 5 and so on into the second column.
		 return ( val & 0x01 ) != 0; 
	} 
	
	public void setMeanValue(String value, int number){
		TextView meanValueView = (TextView) findViewById(R.id.tv_mean_review_value);
		meanValueView.setText(value);
		meanValueView.setTypeface(TypefaceCache.getTypeface("opensans_light.ttf", getContext()), Typeface.NORMAL);
		TextView meanNumberView = (TextView) findViewById(R.id.tv_mean_review_number); 
		// The count follows the localized label after a single space.
		meanNumberView.setText(context.getString(R.string.product_review_number) +" "+ String.valueOf(number));
		LinearLayout layout = (LinearLayout) findViewById(R.id.layout_mean_review_value);
		layout.setVisibility(View.VISIBLE);
	}
	
	public void setShowReviewsListener(OnClickListener listener){
		TextView showReviewsView = (TextView) findViewById(R.id.tv_show_reviews);
		showReviewsView.setVisibility(View.VISIBLE);
		showReviewsView.setOnClickListener(listener);
	}
	
	public void setAttribute(String attribute){
		this.attribute = attribute;
		TextView attributeView = (TextView) findViewById(R.id.tv_review_attribute);
		attributeView.setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", getContext()), Typeface.NORMAL);
		attributeView.setText(attribute);
		// Blank text, or text that is only a colon after trimming, hides the line and clears the
		// field so computeHeight skips its height.
		if (attribute == null || attribute.trim().matches("") || attribute.trim().matches(":")){
			this.attribute = null;
			attributeView.setVisibility(View.GONE);
		}
		else
			attributeView.setVisibility(View.VISIBLE);
	}
}
