/*
 * Shows paged customer reviews for the product id passed in the intent, with an optional attribute
 * filter. loadReviews shows a cancellable progress dialog and fetches page 1; reviewsListener
 * resets the paging fields, rebuilds the list and its adapter, and builds the attribute spinner
 * once. loadMoreReviews requests page currentPage + 1 behind a list footer, and loadMoreListener
 * appends the results to the same list. Picking an attribute stores its id in selectedAttr and
 * reloads from page 1, and both load methods add that filter to the request. Paging fields such as
 * currentPage and totalPages are package-visible, and ReviewsScrollListener is handed this
 * activity.
 */
package com.symerix.catalog.products.product;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.symerix.BaseSymerixActivity;
import com.symerix.R;
import com.symerix.volley.HeaderJsonRequest;
import com.symerix.volley.VolleySingleton;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that displays all reviews for a given product
 */
public class ProductReviewsActivity extends BaseSymerixActivity {
	
	ActionBar actionBar;
	
	String productId;
	ArrayList<ReviewSummary> reviews;
	/**
	 * Both come from the latest first-page reply; totalReviews also becomes the count of the "All"
	 * spinner entry.
	 */
	int totalPages;
	int totalReviews;
	/**
	 * Reset to 0 by every first-page reply; the next page requested is currentPage + 1.
	 */
	int currentPage = 0;
	private LinearLayout attrsLayout;
	private TextView attrsTitle;
	private Spinner attrsSpinner;
	ArrayList<AttributeItem> attrs;
	private ArrayAdapter<AttributeItem> attrAdapter;
	/**
	 * The spinner fires onItemSelected once on its own after its adapter is set; this flag
	 * swallows that call so it does not start a second load.
	 */
	boolean firstSelection = true;
	/**
	 * Null means no filter; otherwise the id of the chosen attribute.
	 */
	String selectedAttr;
	ProductReviewAdapter reviewsAdapter;
	View footerView;
	TextView meanView;
	ProgressDialog progressDialog;
	private ListView reviewsList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_reviews);
		
		// setup action bar
		toolbar = (Toolbar) findViewById(R.id.app_bar);
		this.setSupportActionBar(toolbar);
		actionBar = this.getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setTitle(getString(R.string.product_reviews));

		// get views
		attrsLayout = (LinearLayout) findViewById(R.id.layout_product_reviews_atts);
		attrsTitle = (TextView) findViewById(R.id.tv_product_reviews_atts_title);
		attrsSpinner = (Spinner) findViewById(R.id.spinner_product_reviews_atts);
		meanView = (TextView) findViewById(R.id.tv_product_reviews_mean_value);
		reviewsList = (ListView) findViewById(R.id.lv_product_reviews);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The footer is inflated once and reused, and the footer count check in populateReviews
		// keeps it from being added twice.
		footerView = inflater.inflate(R.layout.footer_list_loading, null, false);
		
		// get passed in data
		if (savedInstanceState == null) {
			Bundle extras = getIntent().getExtras();
			if (extras != null && extras.containsKey("product_id")) {
				productId = extras.getString("product_id");
				loadReviews(productId);
			}
		}
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean finishActivity = false;
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
				finishActivity = true;
				break;
			default:
				finishActivity = super.onOptionsItemSelected(item);
				break;
		}
		return finishActivity;
	}
	
	/**
	 * Populates attributes combo box
	 */
	private void populateAttributes(JSONArray attributes) {
		// populate combobox
		if (reviews != null && reviews.size() > 0 && reviews.get(0).getAttributeName() != null 
				&& !reviews.get(0).getAttributeName().matches("null") && attrAdapter == null) {
			attrsTitle.setText(reviews.get(0).getAttributeName() + ":");
			attrs = new ArrayList<AttributeItem>();
			// The "All" entry sits at position 0 with id "0" and the overall review count;
			// selecting it clears selectedAttr.
			AttributeItem all = new AttributeItem(getString(R.string.product_reviews_attrs_all), "0", totalReviews);
			attrs.add(all);
			for (int i=0; i<attributes.length(); i++) {
				try {
					if (attributes.optJSONObject(i) != null) {
						// optString returns "" for a missing attr_name, so entries without a name
						// are skipped.
						if (!attributes.optJSONObject(i).optString("attr_name").matches("")) {
							if (!attributes.getString(i).trim().matches(":")) {
								attrs.add(new AttributeItem(attributes.optJSONObject(i).optString("attr_name"), 
										attributes.optJSONObject(i).optString("attr_id"), attributes.optJSONObject(i).optInt("attr_count")));
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// The filter row is shown only when at least one real attribute exists beyond "All".
			if (attrs.size() > 1) {
				attrsLayout.setVisibility(View.VISIBLE);
				attrAdapter = new ArrayAdapter<AttributeItem>(this, R.layout.spinnerrow_pink, R.id.tv_spinner, attrs);
				attrAdapter.setDropDownViewResource(R.layout.spinnerrow_drop_black);
				attrsSpinner.setAdapter(attrAdapter);
				attrsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						((TextView)parent.getChildAt(0)).setText(attrs.get(position).getName());
						// For example, selecting position 2 stores attrs.get(2).getId() as the
						// filter, while position 0 sets it back to null.
						if (position > 0) {
							selectedAttr = attrs.get(position).getId();
						} else {
							selectedAttr = null;
						}
						// the first selection is made by the spinner itself when the adapter is set
						if (!firstSelection) {
							loadReviews(productId);
						}
						firstSelection = false;
					}
					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						
					}
				});
			}
		}
	}

	/**
	 * Fills list array with listed reviews
	 */
	private void populateReviews(JSONArray reviewsJson, boolean recreate) {
		// A fresh load starts a new list; a load-more call appends to the existing one.
		if (recreate || reviews == null) {
			reviews = new ArrayList<ReviewSummary>();
		}
		for (int i=0; i<reviewsJson.length(); i++) {
			reviews.add(ReviewSummary.fromJson(reviewsJson.optJSONObject(i)));
		}
		
		// fill list adapter
		if (recreate) {
			// The first review of a fresh result is marked recommended; tapping a row moves the
			// mark, since the loop sets true only for the tapped index and false for all others.
			if (reviews.size() > 0) {
				reviews.get(0).setRecommended(true);
			}
			reviewsAdapter = new ProductReviewAdapter(ProductReviewsActivity.this, 0, reviews);
			if (reviewsList.getFooterViewsCount() == 0) {
				reviewsList.addFooterView(footerView);
				footerView.setVisibility(View.GONE);
			}
			reviewsList.setAdapter(reviewsAdapter);
			reviewsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					for (int i=0; i<reviews.size(); i++) {
						if (position == i) {
							reviews.get(i).setRecommended(true);
						} else {
							reviews.get(i).setRecommended(false);
						}
					}
					reviewsAdapter.notifyDataSetChanged();
				}
			});
			reviewsList.setOnScrollListener(new ReviewsScrollListener(ProductReviewsActivity.this));
		} else {
			// Appended entries go into the list passed to the adapter at the last fresh load, and
			// the adapter is then notified to redraw.
			reviewsAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Show progress dialog
	 */
	void showProgress(String message) {
		// A new dialog is created on each call; cancelling it with back finishes the activity, so
		// the user can leave while a load is pending.
		progressDialog = new ProgressDialog(ProductReviewsActivity.this);
		progressDialog.setMessage(message);
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
				overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
			}
		});
		progressDialog.show();
	}
	
	/**
	 * Loads product reviews
	 */
	void loadReviews(String productId) {
		showProgress(getString(R.string.product_reviews_loading));
		// A fresh load always asks for page 1, with the encoded filter added when one is selected.
		String url = "https://api.shop.example/v1/wsproduct/productreviews/" + productId + "?page=1";
		if (selectedAttr != null) {
			try {
				// UTF-8 is a required charset on Java platforms; if the exception did occur, the
				// request would go out without the filter.
				url += "&attr=" + URLEncoder.encode(selectedAttr, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		// GET request
		HeaderJsonRequest jsonRequest = new HeaderJsonRequest(ProductReviewsActivity.this, 0, 
				url, null, null, reviewsListener, errorListener);
        VolleySingleton.getInstance(ProductReviewsActivity.this).getRequestQueue().add(jsonRequest);
	}
	
	/**
	 * Loads more product reviews
	 */
	void loadMoreReviews(String productId) {
		footerView.setVisibility(View.VISIBLE);
		// For example, with currentPage at 2 this asks for page 3.
		String url = "https://api.shop.example/v1/wsproduct/productreviews/" + productId + "?page=" + String.valueOf(currentPage + 1);
		if (selectedAttr != null) {
			try {
				url += "&attr=" + URLEncoder.encode(selectedAttr, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		// GET request
		HeaderJsonRequest jsonRequest = new HeaderJsonRequest(ProductReviewsActivity.this, 0, 
				url, null, null, loadMoreListener, footerErrorListener);
        VolleySingleton.getInstance(ProductReviewsActivity.this).getRequestQueue().add(jsonRequest);
	}
	
	/**
	 * Response listener
	 */
	private final Response.Listener<JSONObject> reviewsListener = new Response.Listener<JSONObject>() {
	    @Override
	    public void onResponse(JSONObject response) {
	    	// The dialog is dismissed before the reply is parsed, so it closes on both success and
	    	// error replies.
	    	if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
	    	try {
	    		if (response.optJSONObject("result").optBoolean("error")) {
		    		showToast(response.optJSONObject("result").optString("description"));
		    	} else {
					JSONObject jsonResponse = response.optJSONObject("response");
					JSONArray reviewsJson = jsonResponse.optJSONArray("customer_reviews");
					// A new first page resets paging, since the filter or product may have
					// changed.
					currentPage = 0;
					totalPages = jsonResponse.optInt("total_pages");
					totalReviews = jsonResponse.optInt("total_reviews");
					// For example, 42 reviews shows "42 " followed by the results string.
					actionBar.setSubtitle(String.valueOf(totalReviews) + " " + getString(R.string.product_reviews_results));
					meanView.setText(jsonResponse.optString("attr_mean"));
					// Reviews are populated before attributes because populateAttributes reads the
					// first review's attribute name and the totalReviews set above.
					populateReviews(reviewsJson, true);
					JSONArray attrsJson = jsonResponse.optJSONArray("attributes");
					populateAttributes(attrsJson);
		    	}
	    	} catch (Exception e) {
	    		if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
	    		showToast(getString(R.string.comm_unexpected_error));
	    	}
	    }
	};
	
	/**
	 * Error listener
	 */
	private final Response.ErrorListener errorListener = new Response.ErrorListener() {
	    @Override
	    public void onErrorResponse(VolleyError error) {
	    	// This listener serves the first load; load-more requests use footerErrorListener.
	    	if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
	    	showToast(getString(R.string.comm_generic_error));
	    }
	};
	
	/**
	 * Load more response listener
	 */
	private final Response.Listener<JSONObject> loadMoreListener = new Response.Listener<JSONObject>() {
	    @Override
	    public void onResponse(JSONObject response) {
	    	// The footer is hidden for every reply, even an error reply or one that fails to
	    	// parse.
	    	footerView.setVisibility(View.GONE);
	    	try {
	    		if (response.optJSONObject("result").optBoolean("error")) {
		    		showToast(response.optJSONObject("result").optString("description"));
		    	} else {
					JSONObject jsonResponse = response.optJSONObject("response");
					JSONArray reviewsJson = jsonResponse.optJSONArray("customer_reviews");
					populateReviews(reviewsJson, false);
		    	}
	    	} catch (Exception e) {
	    		showToast(getString(R.string.comm_unexpected_error));
	    	}
	    }
	};
	
	/**
	 * Load more error listener
	 */
	Response.ErrorListener footerErrorListener = new Response.ErrorListener() {
	    @Override
	    public void onErrorResponse(VolleyError error) {
	    	// A failed load-more only hides the footer and shows no message.
	    	footerView.setVisibility(View.GONE);
	    }
	};
	
	/**
	 * Shows toast with given message
	 */
	final void showToast(String message) {
		// Messages here use the short toast length.
		Toast.makeText(ProductReviewsActivity.this, message, Toast.LENGTH_SHORT).show();
	}
}
