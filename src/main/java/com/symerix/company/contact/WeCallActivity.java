/*
 * Collects a name, phone number and preferred time slot, and posts them as a click-to-call
 * request. onCreate prefills the name from AppPreferences and the phone from TelephonyManager when
 * a number is returned, fills the slot spinner and wires the terms link and submit button.
 * submitForm validates the fields in order and builds the JSON body. sendRequest swaps the submit
 * button for a progress bar and queues a Volley POST, and one of the two listener fields restores
 * the button and reports the outcome. On success the screen closes; on any failure it stays open
 * so the user can resubmit.
 */
package com.symerix.company.contact;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.symerix.BaseSymerixActivity;
import com.symerix.R;
import com.symerix.prefs.AppPreferences;
import com.symerix.staticweb.StaticWebActivity;
import com.symerix.staticweb.StaticWebUrls;
import com.symerix.utils.font.TypefaceCache;
import com.symerix.utils.analytics.AnalyticsTracker;
import com.symerix.volley.HeaderJsonRequest;
import com.symerix.volley.VolleySingleton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main acitivty for contact > We call
 * 
 */
public class WeCallActivity extends BaseSymerixActivity {

	private EditText nameField;
	private EditText phoneField;
	private Spinner hourSpinner;
	private CheckBox termsCheckBox;
	TextView submitButton;
	ProgressBar progressBar;

	/**
	 * Used both to prefill the name field and, in sendRequest, to store the typed name for users
	 * who are not logged in.
	 */
	private AppPreferences userPrefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_we_call);

		// Setting custom toolbar
		toolbar = (Toolbar) findViewById(R.id.app_bar);
		setSupportActionBar(toolbar);
		final ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setHomeButtonEnabled(true);    
		ab.setTitle(getString(R.string.contact_we_call_title));

		this.userPrefs = new AppPreferences(this);

		TextView titleDesc = (TextView) this.findViewById(R.id.tv_we_call_title_desc);
		titleDesc.setTypeface(TypefaceCache.getTypeface("helvetica_neue_light.otf", this), Typeface.NORMAL);

		TextView alertDesc = (TextView) this.findViewById(R.id.tv_we_call_alert_desc);
		alertDesc.setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", this), Typeface.NORMAL);

		this.nameField = (EditText) this.findViewById(R.id.et_we_call_name);
		this.nameField.setText(this.userPrefs.getUserDisplayName());

		this.phoneField = (EditText) this.findViewById(R.id.et_we_call_tlf);
		TelephonyManager tMgr =(TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		// getLine1Number can return null when the line number is unknown; the field is then left
		// empty for the user to fill.
		String phoneNumber = tMgr.getLine1Number();
		if (phoneNumber != null) {
			this.phoneField.setText(phoneNumber);
		}

		this.hourSpinner = (Spinner) this.findViewById(R.id.spinner_we_call_hour);
		// The order matters: submitForm sends the selected position plus one as the schedule
		// value.
		String[] data = {"9:00 - 12:00", "12:00 - 14:00", "14:00 - 16:30", "16:30 - 18:30", "18:30 - 20:00"};
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(WeCallActivity.this, android.R.layout.simple_spinner_item, data);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.hourSpinner.setAdapter(adapter);

		this.termsCheckBox = (CheckBox) this.findViewById(R.id.cb_we_call_terms);

		TextView termsButton = (TextView)this.findViewById(R.id.tv_we_call_terms);
		termsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent().setClass(WeCallActivity.this, StaticWebActivity.class);
				Bundle extras = new Bundle();
				// Opens static page index 10 under the sign_up_terms_title title; the checkbox
				// next to it gates submission in submitForm.
				extras.putString("url", StaticWebUrls.getPageUrl(10));
				extras.putString("title", getString(R.string.sign_up_terms_title));
				intent.putExtras(extras);
				startActivity(intent);
				overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
			}
		});

		this.progressBar = (ProgressBar) this.findViewById(R.id.pbar_we_call);

		this.submitButton = (TextView) this.findViewById(R.id.b_we_call_ok);
		this.submitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				submitForm();
			}
		});
	}

	@Override
	public void onBackPressed() {
		this.finish();
		overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
	}	

	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// Removing cart and chat options
		MenuItem cart = menu.findItem(R.id.action_cart);
		cart.setVisible(false);
		MenuItem chat = menu.findItem(R.id.action_chat);
		chat.setVisible(false);

		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:	
			this.finish();
			overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}	

	/**
	 * Checks and submits form
	 */
	void submitForm() {
		String name = this.nameField.getText().toString();
		String phone = this.phoneField.getText().toString();
		// The checks stop at the first failure, so only one toast shows, in the order name, phone,
		// terms. Fields are not trimmed, so a name made only of spaces passes.
		if (name.isEmpty()) {
			Toast.makeText(WeCallActivity.this, getString(R.string.contact_we_call_error_name), Toast.LENGTH_SHORT).show();
		} else if (phone.isEmpty()) {
			Toast.makeText(WeCallActivity.this, getString(R.string.contact_we_call_error_tlf), Toast.LENGTH_SHORT).show();
		} else if (!this.termsCheckBox.isChecked()) {
			Toast.makeText(WeCallActivity.this, getString(R.string.contact_we_call_error_terms), Toast.LENGTH_SHORT).show();
		} else {
			JSONObject requestData = new JSONObject();

			// Spinner positions start at 0, so the first slot "9:00 - 12:00" is sent as schedule 1
			// and the last slot as 5.
			int hourIndex = this.hourSpinner.getSelectedItemPosition();
			try {
				requestData.put("name", name);
				requestData.put("phone", phone);
				requestData.put("schedule", hourIndex + 1);
				// Always true here, because the terms checkbox was already verified above.
				requestData.put("disclaimer", true);
			} catch (JSONException e) {
				// A JSONException is only logged; the request is still sent with whatever keys
				// were put before it.
				e.printStackTrace();
			}

			this.sendRequest(requestData);
		}
	}

	/**
	 * Sends the click-to-call request
	 */
	void sendRequest(JSONObject jsonParams) {	    

		// For guests, the typed name is saved so that onCreate prefills it next time; logged-in
		// users keep their stored display name.
		if (!this.userPrefs.isLogged()) {
			this.userPrefs.setUserDisplayName(this.nameField.getText().toString());
		}

		// Hiding the submit button while the request is in flight stops a second tap from queueing
		// a duplicate; both listeners restore it.
		this.progressBar.setVisibility(View.VISIBLE);
		this.submitButton.setVisibility(View.GONE);

		HeaderJsonRequest request = new HeaderJsonRequest(this, 
				Request.Method.POST, "https://api.shop.example/v1/wscontact/clicktocall", null, jsonParams, this.responseListener, this.errorListener);
		VolleySingleton.getInstance(WeCallActivity.this).getRequestQueue().add(request);
	}

	/**
	 * Initialised at construction; onResponse reads progressBar and submitButton only when a
	 * response arrives, by which time onCreate has set them.
	 */
	private final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			progressBar.setVisibility(View.GONE);
			submitButton.setVisibility(View.VISIBLE);

			try {
				// If the response has no "result" object, optJSONObject returns null, the next
				// line throws, and the catch below shows the generic error.
				JSONObject result = response.optJSONObject("result");
				boolean error = result.optBoolean("error");
				// When the error flag is set, the server's description is shown and execution
				// falls through to log a failed click-to-call, leaving the screen open.
				if (error) {
					String description = result.optString("description");
					Toast.makeText(WeCallActivity.this, description, Toast.LENGTH_SHORT).show();
				} else {

					// Tracking action
					try {
						AnalyticsTracker.getInstance(WeCallActivity.this).logClickToCall(true);
					} catch (Exception e) {
						// Nothing
					}

					Toast.makeText(WeCallActivity.this, getString(R.string.contact_we_call_sent), Toast.LENGTH_SHORT).show();
					// The screen closes only on success; the return skips the failure logging
					// below.
					WeCallActivity.this.overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
					WeCallActivity.this.finish();
					return;
				}
			} catch (Exception e) {
				// Any exception while reading the response counts as a communication error and
				// returns without logging a failed attempt.
				Toast.makeText(WeCallActivity.this, getString(R.string.comm_generic_error), Toast.LENGTH_SHORT).show();
				return;
			}

			// Tracking action
			try {
				AnalyticsTracker.getInstance(WeCallActivity.this).logClickToCall(false);
			} catch (Exception e) {
				// Nothing
			}
		}
	};

	/**
	 * Network or HTTP errors reported by Volley restore the button and show the generic error,
	 * without any analytics logging.
	 */
	private final Response.ErrorListener errorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			progressBar.setVisibility(View.GONE);
			submitButton.setVisibility(View.VISIBLE);

			Toast.makeText(WeCallActivity.this, getString(R.string.comm_generic_error), Toast.LENGTH_SHORT).show();
		}
	};
}
