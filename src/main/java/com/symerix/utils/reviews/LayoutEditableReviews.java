/*
 * A review form with one seek bar row per criterion and a live mean score. setCriteria builds the
 * rows and resets every value to 10. Each bar change stores its progress in values and refreshes
 * the mean. toJson then reports each criterion id with its value; it and getMeanValue need
 * setCriteria to have run, since the criteria list and values array are created only there.
 */
package com.symerix.utils.reviews;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.symerix.R;
import com.symerix.utils.font.TypefaceCache;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LayoutEditableReviews extends LinearLayout{
	private LinearLayout container;
	private ArrayList<ReviewCriteria> criteria;
	/**
	 * Parallel to criteria: values[i] is the score for criteria.get(i).
	 */
	int[] values;
	TextView meanValueView;

	public LayoutEditableReviews(Context context) {
		super(context);
		// In the layout editor nothing is inflated, so the container and mean view stay null.
		if (!isInEditMode()){
			initViews();
		}
	}

	public LayoutEditableReviews(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode()){
			initViews();
		}	
	}
	
	void initViews(){
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService
				(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.layout_editable_reviews, this, true);
		container = (LinearLayout) findViewById(R.id.layout_editable_rewiews_container);
		meanValueView = (TextView) findViewById(R.id.tv_mean_editable_review_value);
	}
	
	public void setCriteria(ArrayList<ReviewCriteria> criteria) {
		TextView meanTitleView = (TextView) findViewById(R.id.tv_mean_editable_review_title);
		meanTitleView.setTypeface(TypefaceCache.getTypeface("opensans_semibold.ttf", getContext()), Typeface.NORMAL);
		this.criteria = criteria; 
		values = new int[criteria.size()];
		for(int i=0;i<criteria.size();i++)
			values[i] = 10;
		// Replacing commas keeps a dot decimal under locales that format with a comma; a perfect
		// mean prints as "10" instead of "10.0".
		String mean = String.format("%.1f", getMeanValue()).replaceAll(",", ".");
		String meanScore = mean.equalsIgnoreCase("10.0")? "10" : mean; 
		meanValueView.setText(meanScore);
		meanValueView.setTypeface(TypefaceCache.getTypeface("opensans_semibold.ttf", getContext()), Typeface.NORMAL);
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		container.removeAllViews();
		for(int i=0;i<criteria.size();i++){
			// Copied into a final local so each listener writes its own slot of values.
			final int position = i;
			// Rows from an earlier setCriteria call were removed above, so only these remain.
			LinearLayout componet = (LinearLayout) inflater.inflate(R.layout.component_editable_review, container, false);
			TextView criteriaNameView = (TextView) componet.findViewById(R.id.tv_editable_review_criteria);
			criteriaNameView.setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", getContext()), Typeface.NORMAL);
			criteriaNameView.setText(criteria.get(i).getName());
			final TextView valueView = (TextView) componet.findViewById(R.id.tv_editable_review_value);
			valueView.setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", getContext()), Typeface.NORMAL);
			SeekBar bar = (SeekBar) componet.findViewById(R.id.seek_review_value);
			bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					valueView.setText(String.valueOf(progress));
					values[position] = progress;
					// The mean is rounded to one decimal before formatting, so values 10, 8 and 7
					// give 25 / 3 = 8.33, shown as "8.3".
					String mean = String.format(String.format("%.1f", Math.round(getMeanValue()*10f)/10f)).replaceAll(",", ".");
					String meanScore = mean.equalsIgnoreCase("10.0")? "10" : mean;
					meanValueView.setText(meanScore);
				}
			});
			container.addView(componet);
		}
	}
	
	public JSONArray toJson(){
		JSONArray array = new JSONArray();
		for(int i=0;i<criteria.size();i++){
			JSONObject object = new JSONObject();
			try {
				object.put("criteria_id", criteria.get(i).getId());
				// Values are read from the array, not from the seek bars, so untouched rows report
				// the initial 10.
				object.put("value", values[i]);
			} catch (JSONException e) { 
				e.printStackTrace();
			}
			array.put(object);
		}
		return array;
	}
	
	public float getMeanValue(){
		float sum = 0; 
		for(int i=0;i<criteria.size();i++)
			sum += values[i]; 
		// An empty criteria list divides zero by zero and yields NaN.
		return sum/criteria.size();
	}
}
