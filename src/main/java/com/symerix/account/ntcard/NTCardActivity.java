package com.symerix.account.ntcard;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.symerix.BaseSymerixActivity;
import com.symerix.MainActivity;
import com.symerix.R;
import com.symerix.account.orders.OrderActivity;
import com.symerix.account.points.PointsAdapter;
import com.symerix.account.points.PointsEntry;
import com.symerix.account.vipcard.VipcardAdapter;
import com.symerix.account.vipcard.VipcardEntry;
import com.symerix.utils.font.TypefaceCache;
import com.symerix.utils.tabs.CustomViewPager;
import com.symerix.utils.tabs.SlidingTabLayout;
import com.symerix.utils.tabs.TabColorizer;
import com.symerix.volley.HeaderJsonRequest;
import com.symerix.volley.VolleySingleton;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Activity to show the ntcard: balance and movements.
 *
 */
public class NTCardActivity extends BaseSymerixActivity {
	private ListView pointsList;
	private ListView vipCardList;
	private String pointsBalance;
	private String euroBalance;
	/**
	 * Set only after the points list has its adapter. updateViews builds the page only once this
	 * flag and vipCardLoaded are both true.
	 */
	private boolean pointsLoaded = false;
	private String cardNumber = null;
	private boolean vipCardLoaded = false;
	/**
	 * Page to show first: 0 is points and 1 is the vip card, following NTCardPagerAdapter. It
	 * stays 0 unless the launching intent carries a "tab" extra.
	 */
	int initialTab = 0;

	ProgressDialog progressDialog;

	/**
	 * Method invoked upon instantiating the activity. This method prepares the layout view and
	 * the lists. It also starts the requests for the points and vip card entries.
	 *
	 * @param savedInstance Saved bundle with instance state values.
	 */
	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.activity_ntcard);

		// Setting toolbar
		toolbar = (Toolbar) findViewById(R.id.app_bar);
	   	setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
		actionBar.setTitle(getString(R.string.vipcard_subtitle));

		// Capture initial tab case
		Bundle extras = getIntent().getExtras();
		// Extras are null when the activity is started without any, so the key lookup must be
		// guarded.
		if ((extras != null) && extras.containsKey("tab")) {
			initialTab = extras.getInt("tab");
		}

		// Create views
		pointsList = new ListView(this);
		pointsList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				PointsEntry pointsEntry = (PointsEntry)parent.getItemAtPosition(position);
				String orderId = pointsEntry.getOrderId();

				// Rows whose order id is null, the literal text "null" or empty open nothing.
				// matches() takes a whole-string pattern, so only those exact values are skipped.
				if ((orderId != null) && !orderId.matches("null") && !orderId.matches("")) {
					// Prepare intent to request Order Activity
					Intent intent = new Intent().setClass(NTCardActivity.this, OrderActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("id_order", orderId);

					// Open order activity
					intent.putExtras(bundle);
					NTCardActivity.this.startActivity(intent);
					NTCardActivity.this.overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
				}
			}
		});

		vipCardList = new ListView(this);
		vipCardList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				VipcardEntry vipcardEntry = (VipcardEntry)parent.getItemAtPosition(position);
				// On the vip card tab, the entry's reference is the value sent as the order id.
				String orderId = vipcardEntry.getReference();

				if (orderId != null && !orderId.matches("null") && !orderId.matches("")) {
					// Prepare intent to request Order Activity
					Intent intent = new Intent().setClass(NTCardActivity.this, OrderActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("id_order", orderId);

					// Open order activity
					intent.putExtras(bundle);
					NTCardActivity.this.startActivity(intent);
					NTCardActivity.this.overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
				}
			}
		});

		// Set progress loading view
		progressDialog = new ProgressDialog(NTCardActivity.this);
		progressDialog.setMessage(getString(R.string.loading));
		// Cancelling the dialog closes the whole activity, because the page is built only after
		// both responses arrive.
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// If the user cancelled the dialog we finish the activity
				NTCardActivity.this.finish();
				NTCardActivity.this.overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
			}
		});
		// The dialog is shown before the requests are queued, so any listener can dismiss it.
		progressDialog.show();

		// Execute queries
		loadGiftPoints();
		loadVipCard();
	}

	/**
	 * Handles back button press to trigger back animation.
	 */
	@Override
	public void onBackPressed() {
		// When this activity is the task root, back opens MainActivity first, so the user stays in
		// the app.
		if (isTaskRoot()) { // If it hasn't been previously called by other activity, go back to home activity
			startActivity(new Intent().setClass(this, MainActivity.class));
		}
		finish();
		this.overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
	}

	/**
	 * Sets some options visible or not.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// Not visible cart and chat menu options
		menu.findItem(R.id.action_cart).setVisible(false);
		menu.findItem(R.id.action_chat).setVisible(false);

		return true;
	}

	/**
	 * Method called to create the options menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Method called to handle options menu click.
	 *
	 * @param item Option item clicked
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Compare item id with our known id to find match
		switch (item.getItemId()) {
			case android.R.id.home:
				if (isTaskRoot()) { // If it hasn't been previously called by other activity, go back to home activity
					startActivity(new Intent().setClass(this, MainActivity.class));
				}
				finish();
				this.overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);

				break;
		}
		// The home case still falls through to super after finishing.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Updates the views in case all the web service requests have finished successfully.
	 */
	private void updateViews() {
		// Without this check, the first response to arrive would build the tabs before the other
		// list had an adapter.
		if (vipCardLoaded && pointsLoaded) {

			// Dismiss progress loading view
			if ((progressDialog != null) && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			TextView tvNtCardNumber = (TextView) findViewById(R.id.tv_ntcard_number);
			tvNtCardNumber.setTypeface(TypefaceCache.getTypeface("helvetica_neue_light.otf", this), Typeface.NORMAL);
			// cardNumber is only set when the vip response had a number, so the layout's text is
			// kept otherwise.
			if ((cardNumber != null) && !cardNumber.matches("null")) {
				tvNtCardNumber.setText(cardNumber);
			}

			TextView pointsBalanceDesc = (TextView) findViewById(R.id.tv_ntcard_balance_points_desc);
			pointsBalanceDesc.setTypeface(TypefaceCache.getTypeface("helvetica_neue_light.otf", this), Typeface.NORMAL);

			TextView euroBalanceDesc = (TextView) findViewById(R.id.tv_ntcard_balance_euros_desc);
			euroBalanceDesc.setTypeface(TypefaceCache.getTypeface("helvetica_neue_light.otf", this), Typeface.NORMAL);

			TextView pointsBalanceText = (TextView) findViewById(R.id.tv_ntcard_balance_points);
			pointsBalanceText.setTypeface(TypefaceCache.getTypeface("helvetica_neue_bold.otf", this), Typeface.NORMAL);

			TextView euroBalanceText = (TextView) findViewById(R.id.tv_ntcard_balance_euros);
			euroBalanceText.setTypeface(TypefaceCache.getTypeface("helvetica_neue_bold.otf", this), Typeface.NORMAL);

			// Show correct points balance
			if ((pointsBalance != null) && !pointsBalance.matches("")) {
				pointsBalanceText.setText(pointsBalance);
			} else {
				pointsBalanceText.setText("0");
			}

			// Show correct euro balance
			if ((euroBalance != null) && !euroBalance.matches("")) {
				euroBalanceText.setText(euroBalance);
			} else {
				// Same fallback for an empty vip card array, shown with the euro sign.
				euroBalanceText.setText("0€");
			}

			// Generate top tabs for the points and vip card lists
			NTCardPagerAdapter pagerAdapter = new NTCardPagerAdapter(this, pointsList, vipCardList);

			// Initialize view pager elements
			CustomViewPager mViewPager = (CustomViewPager) findViewById(R.id.nt_card_viewpager);
			mViewPager.setAdapter(pagerAdapter);
			// The limit is above the two pages, so neither list is destroyed while swiping.
			mViewPager.setOffscreenPageLimit(10);

			// Initialize sliding tabs to show in view pager
			SlidingTabLayout mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.nt_card_sliding_tabs);
			mSlidingTabLayout.setDistributeEvenly(true);
			mSlidingTabLayout.setSelectedTextColor(this.getResources().getColor(R.color.Pink1));

			// Set a TabColorizer to customize the indicator color.
			// The same color is returned for every tab position.
			mSlidingTabLayout.setCustomTabColorizer(new TabColorizer() {
				@Override
				public int getIndicatorColor(int position) {
					return NTCardActivity.this.getResources().getColor(R.color.Pink5);
				}
			});

			mSlidingTabLayout.setViewPager(mViewPager);
			mViewPager.setCurrentItem(initialTab);
		}
	}

	/**
	 * Performs a request by JSON for the points entries.
	 */
	void loadGiftPoints() {
		HeaderJsonRequest request = new HeaderJsonRequest(this, 0, "https://api.store.example/v1/wscustomer/giftpoints", null, null, pointsListener, errorListener);
		VolleySingleton.getInstance(this).getRequestQueue().add(request);
	}

	/**
	 * Generates the points entry list from the JSON array response.
	 *
	 * @param pointsArray Points entries array response in JSON.
	 *
	 * @throws JSONException
	 */
	private void showPointsEntries(JSONArray pointsArray) throws JSONException {
		ArrayList<PointsEntry> entries = new ArrayList<PointsEntry>();
		JSONObject pointsJSON;
		String balance;
		for(int i = 0; i < pointsArray.length(); i++) {
			// Create the points entry object from the json and add it to the entry list
			pointsJSON = pointsArray.getJSONObject(i);

			// The first entry holds the current balance
			if (i==0) {
				// Only the first entry's balance is read; later entries are just listed.
				balance = pointsJSON.optString("balance") + " " + getString(R.string.points_abreviature);
				pointsBalance = balance;
			}

			entries.add(PointsEntry.fromJson(pointsJSON));
		}
		PointsAdapter pointsAdapter = new PointsAdapter(this, 0, entries);
		pointsList.setAdapter(pointsAdapter);

		// Set points loaded flag
		pointsLoaded = true;
		updateViews();
	}

	/**
	 * Performs a request by JSON for the vip card entries.
	 */
	void loadVipCard() {
		HeaderJsonRequest request = new HeaderJsonRequest(this, 0, "https://api.store.example/v1/wscustomer/vipcard", null, null, vipCardListener, errorListener);
		VolleySingleton.getInstance(this).getRequestQueue().add(request);
	}

	/**
	 * Response listener for the points entries.
	 */
	private final Response.Listener<JSONObject> pointsListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject jsonObject) {
			try {
				JSONObject resultJSON = jsonObject.optJSONObject("result");
				// A missing "result" throws here and lands in the catch. With an error flag, only
				// the description is shown. pointsLoaded stays false, so the page is not built.
				if (resultJSON.optBoolean("error")) {
					showToast(jsonObject.optJSONObject("result").optString("description"));
				} else {
					// Retrieve the points entries
					JSONArray pointsArray = jsonObject.optJSONObject("response").optJSONArray("entries");
					showPointsEntries(pointsArray);
				}
			} catch (Exception e) {
				if ((progressDialog != null) && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				showToast(getString(R.string.comm_unexpected_error));
			}
		}
	};

	/**
	 * Response listener for the vip card entries.
	 */
	private final Response.Listener<JSONObject> vipCardListener= new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject jsonObject) {
			try {
				JSONObject resultJSON = jsonObject.optJSONObject("result");
				if (resultJSON.optBoolean("error")) {
					showToast(jsonObject.optJSONObject("result").optString("description"));
				} else {
					// Retrieve the vip cards entries
					JSONObject objectJSON = jsonObject.optJSONObject("response");
					JSONArray vipArray = objectJSON.optJSONArray("entries");
					// optString gives "" when the key is absent. showVipCardEntries filters out
					// null, the text "null" and the empty string.
					String cardNumber = objectJSON.optString("card_number");
					showVipCardEntries(cardNumber, vipArray);
				}
			} catch (Exception e) {
				if ((progressDialog != null) && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				showToast(getString(R.string.comm_unexpected_error));
			}
		}
	};

	/**
	 * Generates the vip card entry list from the JSON response.
	 *
	 * @param vipArray Vip card response in JSON.
	 *
	 * @throws JSONException
	 */
	private void showVipCardEntries(String cardNumber, JSONArray vipArray) throws JSONException {

		if ((cardNumber != null) && !cardNumber.matches("null") && !cardNumber.matches("")) {
			// The stored text has vipcard_description in front, e.g. number 1234 becomes that
			// description + " 1234".
			this.cardNumber = getString(R.string.vipcard_description) + " " + cardNumber;
		}

		ArrayList<VipcardEntry> entries = new ArrayList<VipcardEntry>();
		JSONObject vipJSON;
		String balance;
		for(int i = 0; i < vipArray.length(); i++) {
			// Create the vip card entry object from the json and add it to the entry list
			vipJSON = vipArray.getJSONObject(i);

			// The first entry holds the current balance
			if (i==0) {
				// The balance is stored as sent, with no unit added, unlike the points balance.
				balance = vipJSON.optString("balance");
				euroBalance = balance;
			}

			entries.add(VipcardEntry.fromJson(vipJSON));
		}
		VipcardAdapter vipcardAdapter = new VipcardAdapter(this, 0, entries);
		vipCardList.setAdapter(vipcardAdapter);

		// Set vip card loaded flag
		vipCardLoaded = true;
		updateViews();
	}

	/**
	 * Error listener for points and vip card.
	 */
	private final Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError volleyError) {

			if ((progressDialog != null) && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			showToast(getString(R.string.comm_generic_error));
		}
	};

	/**
	 * Shows a generic Toast
	 *
	 * @param text Text to be shown in the toast
	 */
	private void showToast(String text) {
		Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
		toast.show();
	}
}
