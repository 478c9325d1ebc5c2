/*
 * Shows a product passed in by the launching intent and collects a report of a lower price found
 * elsewhere, then posts that report to the server. onCreate wires the views and the send button,
 * reads the serialized "product" and "icon" extras and fills the header through bindProduct.
 * Tapping send runs sendBestPrice, which swaps the button for a progress bar, builds a JSON body
 * from the form fields and queues it on the shared Volley request queue. Both listeners restore
 * the button and report the outcome in a toast, and tapping the info row opens a static web page
 * in StaticWebActivity.
 */
package com.symerix.catalog.products.product;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.symerix.BaseSymerixActivity;
import com.symerix.R;
import com.symerix.catalog.products.Product;
import com.symerix.staticweb.StaticWebActivity;
import com.symerix.staticweb.StaticWebUrls;
import com.symerix.utils.font.TypefaceCache;
import com.symerix.utils.text.TextCase;
import com.symerix.volley.HeaderJsonRequest;
import com.symerix.volley.VolleySingleton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity of Best Price button
 */
public class BestPriceActivity extends BaseSymerixActivity {
	
	private ActionBar actionBar;
	
	/**
	 * Set only from the intent extras in onCreate; bindProduct and buildRequestJson read it, so
	 * they rely on it having been assigned first.
	 */
	private Product product;
	/**
	 * Taken from the "icon" extra and only used to load iconImage.
	 */
	private String iconUrl;
	private TextView titleView;
	private TextView manufacturerView;
	private TextView priceView;
	private TextView textAView;
	private TextView textBView;
	private TextView infoText;
	private LinearLayout infoLayout;
	private NetworkImageView productImage;
	private NetworkImageView iconImage;
	private EditText emailField;
	private EditText phoneField;
	private EditText urlField;
	private EditText priceField;
	private EditText unitsField;
	/**
	 * sendButton and sendProgress swap visibility, so the button is hidden while a request is
	 * pending and cannot be tapped again until a listener shows it.
	 */
	TextView sendButton;
	ProgressBar sendProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_best_price);
		
		// setup action bar
		toolbar = (Toolbar) findViewById(R.id.app_bar);
		this.setSupportActionBar(toolbar);
		actionBar = this.getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setTitle(getString(R.string.best_price_title));
		
		// views
		titleView = (TextView) findViewById(R.id.tv_best_price_title);
		manufacturerView = (TextView) findViewById(R.id.tv_best_price_manufacturer);
		priceView = (TextView) findViewById(R.id.tv_best_price_price);
		textAView = (TextView) findViewById(R.id.tv_best_price_text_a);
		textBView = (TextView) findViewById(R.id.tv_best_price_text_b);
		infoText = (TextView) findViewById(R.id.tv_best_price_info);
		infoLayout = (LinearLayout) findViewById(R.id.layout_best_price_info);
		productImage = (NetworkImageView) findViewById(R.id.img_best_price_product);
		iconImage = (NetworkImageView) findViewById(R.id.img_best_price_icon);
		emailField = (EditText) findViewById(R.id.et_best_price_email);
		// Every input field gets the same typeface, looked up in TypefaceCache by its asset file
		// name.
		emailField.setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", BestPriceActivity.this), Typeface.NORMAL);
		phoneField = (EditText) findViewById(R.id.et_best_price_phone);
		phoneField.setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", BestPriceActivity.this), Typeface.NORMAL);
		urlField = (EditText) findViewById(R.id.et_best_price_url);
		urlField.setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", BestPriceActivity.this), Typeface.NORMAL);
		priceField = (EditText) findViewById(R.id.et_best_price_price);
		priceField.setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", BestPriceActivity.this), Typeface.NORMAL);
		unitsField = (EditText) findViewById(R.id.et_best_price_units);
		unitsField.setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", BestPriceActivity.this), Typeface.NORMAL);
		sendButton = (TextView) findViewById(R.id.tv_best_price_send);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				sendBestPrice();
			}
		});
		sendProgress = (ProgressBar) findViewById(R.id.pb_best_price_send);
		
		// get passed in data
		if (product == null) {
			Bundle extras = getIntent().getExtras();
			// Without extras, bindProduct is skipped and the header views keep whatever the layout
			// gives them.
			if (extras != null) {
				product = (Product) extras.getSerializable("product");
				iconUrl = extras.getString("icon");
				bindProduct();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Uses the same reversed horizontal fade as the home button handler below, so both ways
		// out look alike.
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
		// Only the up arrow is handled here; returning true marks the item as consumed, and other
		// ids fall through to the base activity.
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
	 * Binds passed product to views
	 */
	private void bindProduct() {
		// product name
		String name = TextCase.capitalizeWords(product.getName());
		// The presentation is appended only when it is non-null and non-empty (matches("") is true
		// only for ""); for example name "blue cream" with presentation "50 ml" gives "Blue Cream
		// - 50 ml" if capitalizeWords capitalizes each word, while an empty presentation leaves
		// "Blue Cream".
		String title = product.getPresentation() != null && !product.getPresentation().matches("") ? name + " - " + product.getPresentation() : name;
		titleView.setText(title);
		titleView.setTypeface(TypefaceCache.getTypeface("opensans_semibold.ttf", BestPriceActivity.this), Typeface.NORMAL);
		
		// product manufacturer
		manufacturerView.setText(product.getManufacturerName());
		manufacturerView.setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", BestPriceActivity.this), Typeface.NORMAL);
		
		// product price
		priceView.setText(product.getPrice());
		priceView.setTypeface(TypefaceCache.getTypeface("helvetica_neue_regular.otf", BestPriceActivity.this), Typeface.NORMAL);
		
		// product texts
		textAView.setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", BestPriceActivity.this), Typeface.NORMAL);
		textBView.setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", BestPriceActivity.this), Typeface.NORMAL);
		infoText.setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", BestPriceActivity.this), Typeface.NORMAL);
		infoLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The page index given to StaticWebUrls.getPageUrl selects the page, and the best
				// price option string becomes its title.
				String url = StaticWebUrls.getPageUrl(1);
				openStaticPage(getString(R.string.company_option_best_price), url);
			}
		});
		
		// images
		productImage.setImageUrl(product.getImage(), VolleySingleton.getInstance(BestPriceActivity.this).getImageLoader());
		iconImage.setImageUrl(iconUrl, VolleySingleton.getInstance(BestPriceActivity.this).getImageLoader());
	}
	
	/**
	 * Open activity with a url in webview
	 */
	private void openStaticPage(String title, String url) {
		// The target activity receives the address and title as extras under the keys "url" and
		// "title".
		Intent intent = new Intent().setClass(BestPriceActivity.this, StaticWebActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		bundle.putString("title", title);
		intent.putExtras(bundle);
		startActivity(intent);
		overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
	}
	
	/**
	 * Builds json request to send to server
	 */
	private JSONObject buildRequestJson() {
		// Every value is sent as the raw text of its field, so price and units are strings and
		// empty fields go out as empty strings; if a put throws, the exception is printed and the
		// partly filled object is still returned.
		JSONObject request = new JSONObject();
		try {
			request.put("pid", product.getId());
			request.put("email", emailField.getText().toString());
			request.put("telephone", phoneField.getText().toString());
			request.put("product_url", urlField.getText().toString());
			request.put("best_price_found", priceField.getText().toString());
			request.put("units", unitsField.getText().toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return request;
	}
	
	/**
	 * Sends best price request
	 */
	final void sendBestPrice() {
		// The button is hidden before the body is built, so a second tap cannot queue a duplicate
		// request.
		sendProgress.setVisibility(View.VISIBLE);
    	sendButton.setVisibility(View.GONE);
		
		JSONObject request = buildRequestJson();
		if (request == null) {
			sendProgress.setVisibility(View.GONE);
	    	sendButton.setVisibility(View.VISIBLE);
		} else {
			// perform POST request
			HeaderJsonRequest jsonRequest = new HeaderJsonRequest(BestPriceActivity.this, 1, 
					"https://api.shop.example/v1/wsproduct/bestprice", null, request, responseListener, errorListener);
	        // Volley delivers the result to responseListener or errorListener on the main thread,
	        // which is why they can touch the views directly.
	        VolleySingleton.getInstance(BestPriceActivity.this).getRequestQueue().add(jsonRequest);
		}
	}
	
	/**
	 * Response listener
	 */
	private final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
	    @Override
	    public void onResponse(JSONObject response) {
	    	// The button is restored first, so the form can be sent again whatever the reply
	    	// contains.
	    	sendProgress.setVisibility(View.GONE);
	    	sendButton.setVisibility(View.VISIBLE);
	    	String message = "";
	    	try {
	    		// The reply is expected to hold a "result" object with a boolean "error" and a
	    		// "description"; if "result" is absent, optJSONObject returns null, the call
	    		// throws, and the catch below shows the generic error.
	    		if (response.optJSONObject("result").optBoolean("error")) {
		    		showToast(response.optJSONObject("result").optString("description"));
		    	} else {
		    		message = response.optString("response");
		    		// optString returns "" for a missing key, so a reply without "response" shows
		    		// the fallback "OK!".
		    		if (message == null || message.isEmpty()) message = "OK!";
		    		Toast.makeText(BestPriceActivity.this, message, Toast.LENGTH_LONG).show();
		    	}
	    	} catch (Exception e) {
	    		showToast(getString(R.string.comm_generic_error));
	    	}
	    }
	};
	
	/**
	 * Error listener
	 */
	private final Response.ErrorListener errorListener = new Response.ErrorListener() {
	    @Override
	    public void onErrorResponse(VolleyError error) {
	    	// A network or HTTP failure keeps the typed values in the fields, so the user can tap
	    	// send again.
	    	sendProgress.setVisibility(View.GONE);
	    	sendButton.setVisibility(View.VISIBLE);
	        showToast(getString(R.string.comm_generic_error));
	    }
	};
	
	/**
	 * Shows a toast message with given content
	 */
	private void showToast(String message) {
		Toast.makeText(BestPriceActivity.this, message, Toast.LENGTH_LONG).show();
	}
}
