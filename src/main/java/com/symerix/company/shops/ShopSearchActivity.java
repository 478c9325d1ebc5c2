/*
 * Finds shops by region, by device location, or shows them all on a map. onCreate requests the
 * region list; its response fills the shared countries list and either embeds a ShopListFragment
 * directly, or wires spinners whose listeners set selectedCountry and selectedRegion for the
 * region label's click to read. The geolocation views start a network location request whose first
 * fix goes as a "lat,lng" extra to ShopListActivity. The map menu item fetches every shop page
 * behind a cancelable progress dialog and hands the flattened ShopParser list to ShopsMapActivity.
 */
package com.symerix.company.shops;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.symerix.BaseSymerixActivity;
import com.symerix.R;
import com.symerix.utils.analytics.AnalyticsTracker;
import com.symerix.volley.HeaderJsonRequest;
import com.symerix.volley.VolleySingleton;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopSearchActivity extends BaseSymerixActivity implements OnShopSelectedListener {

	/**
	 * Rebuilt by showCountries on each region response. showSingleRegion and showRegionSpinners
	 * index into it directly, so they run only after showCountries has found it non-empty.
	 */
	ArrayList<Country> countries;
	ProgressDialog progressDialog;
	LinearLayout simpleRegionLayout, multipleRegionLayout;
	private TextView simpleRegionText, regionLabel;
	private Spinner countrySpinner, regionSpinner;
	RelativeLayout loadingLayout;
	ProgressBar locationProgress;
	LocationManager locationManager;
	private LocationListener locationListener;
	/**
	 * Server ids chosen in the spinners, both null until picked. The region label click opens
	 * ShopListActivity only when both are set.
	 */
	String selectedCountry, selectedRegion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop_search);
		toolbar = (Toolbar) findViewById(R.id.app_bar);
		setSupportActionBar(toolbar);
		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setHomeButtonEnabled(true);
		ab.setTitle(getString(R.string.shops_title));

		simpleRegionLayout = (LinearLayout) findViewById(R.id.layout_shop_search_simple_region);
		simpleRegionText = (TextView) findViewById(R.id.tv_shop_search_simple_region);

		multipleRegionLayout = (LinearLayout) findViewById(R.id.layout_shop_search_multiple_region);
		countrySpinner = (Spinner) findViewById(R.id.spinner_shops_country);
		regionSpinner = (Spinner) findViewById(R.id.spinner_shops_region);
		regionLabel = (TextView) findViewById(R.id.tv_shop_search_region);
		loadingLayout = (RelativeLayout) findViewById(R.id.layout_shop_search_region_loading);

		// The loading layout stays up until countriesListener or countriesErrorListener picks a
		// layout or hides everything.
		loadCountries();

		locationProgress = (ProgressBar) findViewById(R.id.pb_location);
		findViewById(R.id.tv_shop_search_geo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestLocation();
			}
		});
		findViewById(R.id.img_shop_search_geo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestLocation();
			}
		});
	}

	@Override
	public void onStop() {
		super.onStop();
		// locationManager is null until the first requestLocation. Removing the listener here
		// stops a late fix from opening ShopListActivity after the screen has gone. The user must
		// tap again to get a new fix.
		if (locationManager != null) {
			locationManager.removeUpdates(locationListener);
		}
		locationProgress.setVisibility(View.GONE);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// findItem must find both ids in the menu built by onCreateOptionsMenu, or setVisible
		// throws a NullPointerException.
		menu.findItem(R.id.action_cart).setVisible(false);
		menu.findItem(R.id.action_chat).setVisible(false);
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.map_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both handled cases still fall through to super, and the return value is whatever super
		// gives.
		switch (item.getItemId()) {

			case android.R.id.home:
				finish();
				overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
				break;

			case R.id.action_map:
				loadShops();
				break;

		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Any earlier listener is removed before the field is replaced, so repeated taps never leave
	 * more than one registered. The new listener unregisters itself on its first fix, so one tap
	 * opens ShopListActivity at most once. Time and distance limits of 0 ask for the first
	 * available update.
	 */
	final void requestLocation() {

		locationProgress.setVisibility(View.VISIBLE);
		if (locationManager != null) {
			locationManager.removeUpdates(locationListener);
		}
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		locationListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				// Called when a new location is found by the network location
				// provider.
				locationManager.removeUpdates(this);
				locationProgress.setVisibility(View.GONE);
				// For example, latitude 40.4168 and longitude -3.7038 become "40.4168,-3.7038",
				// the same comma-separated form that ShopParser splits.
				String coordinates = String.valueOf(location.getLatitude()) + "," + String.valueOf(location.getLongitude());
				Intent i = new Intent().setClass(ShopSearchActivity.this, ShopListActivity.class);
				i.putExtra("coordinates", coordinates);
				startActivity(i);
				overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
			}

			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			public void onProviderEnabled(String provider) {
			}

			public void onProviderDisabled(String provider) {
			}
		};

		// Register the listener with the Location Manager to receive location
		// updates
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
	}

	private void showSingleRegion() {
		// Precondition, checked in showCountries: exactly one country holding exactly one region.
		// commitAllowingStateLoss lets the fragment be placed even if the response arrives after
		// the activity saved its state, where commit would throw.
		simpleRegionText.setText(countries.get(0).getRegions().get(0).getName());
		ShopListFragment fragment = ShopListFragment.newInstance(countries.get(0).getId(), countries.get(0).getRegions().get(0).getId(), null);
		getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container_shop_search_list, fragment, "shop_search_fragment").commitAllowingStateLoss();
	}

	private void showRegionSpinners() {
		// Selections are checked only at tap time; a missing country or region shows a toast
		// instead of navigating.
		regionLabel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (selectedCountry != null && selectedRegion != null) {
					Intent i = new Intent().setClass(ShopSearchActivity.this, ShopListActivity.class);
					i.putExtra("country", selectedCountry);
					i.putExtra("region", selectedRegion);
					startActivity(i);
					overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
				} else {
					Toast.makeText(ShopSearchActivity.this, getString(R.string.shops_search_selection_miss), Toast.LENGTH_SHORT).show();
				}
			}
		});
		// With one country, its spinner is hidden and its id is fixed up front, so only the region
		// has to be picked. With several, each country pick refills the region spinner.
		if (countries.size() == 1) {
			countrySpinner.setVisibility(View.GONE);
			selectedCountry = countries.get(0).getId();
			ArrayAdapter<Region> dataAdapter = new ArrayAdapter<Region>(this, android.R.layout.simple_spinner_item, countries.get(0).getRegions());
			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			regionSpinner.setAdapter(dataAdapter);
		} else {
			ArrayAdapter<Country> dataAdapter = new ArrayAdapter<Country>(this, android.R.layout.simple_spinner_item, countries);
			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			countrySpinner.setAdapter(dataAdapter);

			countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
					Country country = (Country) arg0.getAdapter().getItem(position);
					selectedCountry = country.getId();
					// The old region id belongs to the previous country, so it is cleared until a
					// region of the new one is picked.
					selectedRegion = null;
					// countries is the same list that backs the country adapter, so position
					// indexes the same country that was just read from the adapter.
					ArrayAdapter<Region> dataAdapter = new ArrayAdapter<Region>(ShopSearchActivity.this, android.R.layout.simple_spinner_item, countries.get(position).getRegions());
					dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					regionSpinner.setAdapter(dataAdapter);
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
		}
		// Registered in both branches, so selectedRegion always follows the region spinner.
		regionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
				Region region = (Region) arg0.getAdapter().getItem(position);
				selectedRegion = region.getId();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}

	/**
	 * Canceling the dialog drops queued requests tagged with shopsListener (the tag set in
	 * loadShops) and leaves the screen altogether.
	 */
	void showProgressDialog(String message) {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(message);
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				VolleySingleton.getInstance(ShopSearchActivity.this).getRequestQueue().cancelAll(shopsListener);
				finish();
				overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
			}
		});
		progressDialog.show();
	}

	private void loadCountries() {
		simpleRegionLayout.setVisibility(View.GONE);
		multipleRegionLayout.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.VISIBLE);
		// This request carries no tag, so canceling the progress dialog does not remove it from
		// the queue.
		HeaderJsonRequest shopRequest = new HeaderJsonRequest(ShopSearchActivity.this, Request.Method.GET, "https://api.shops-app.example/v1/wsshops/shopregions", null, null, countriesListener, countriesErrorListener);
		VolleySingleton.getInstance(ShopSearchActivity.this).getRequestQueue().add(shopRequest);
	}

	/**
	 * A null array makes length() throw a NullPointerException, which the catch in
	 * countriesListener turns into the generic error toast.
	 */
	private void showCountries(JSONArray aCountries) {
		countries = new ArrayList<Country>();
		Country country;
		for (int x = 0; x < aCountries.length(); x++) {
			country = Country.fromJson(aCountries.optJSONObject(x));
			countries.add(country);
		}
		if (countries != null && countries.size() != 0) {
			// For example, one country with three regions goes to the spinner branch with the
			// country spinner hidden, and two countries show both spinners; only one country with
			// one region goes straight to the list.
			if (countries.size() == 1 && countries.get(0).getRegions().size() == 1) {
				simpleRegionLayout.setVisibility(View.VISIBLE);
				multipleRegionLayout.setVisibility(View.GONE);
				loadingLayout.setVisibility(View.GONE);
				showSingleRegion();
			} else {
				simpleRegionLayout.setVisibility(View.GONE);
				multipleRegionLayout.setVisibility(View.VISIBLE);
				loadingLayout.setVisibility(View.GONE);
				showRegionSpinners();
			}
		}
	}

	/**
	 * Tagging with the same listener object that the dialog's cancel handler passes to cancelAll
	 * lets that handler find this request.
	 */
	private void loadShops() {
		showProgressDialog(getString(R.string.shops_loading));
		HeaderJsonRequest shopRequest = new HeaderJsonRequest(ShopSearchActivity.this, Request.Method.GET, "https://api.shops-app.example/v1/wsshops/shops", null, null, shopsListener, errorListener);
		shopRequest.setTag(shopsListener);
		VolleySingleton.getInstance(ShopSearchActivity.this).getRequestQueue().add(shopRequest);
	}

	final void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Expects an array of page objects, each holding a "shops_page" array, and flattens them in
	 * order: pages of 20 and 5 shops give 25. A page without that key yields null, and the
	 * resulting NullPointerException reaches the generic error toast in shopsListener.
	 */
	private void openShopsMap(JSONArray shopsPages) {
		ArrayList<ShopParser> shops = new ArrayList<ShopParser>();
		for (int x = 0; x < shopsPages.length(); x++) {
			JSONObject json = shopsPages.optJSONObject(x);
			JSONArray shopsPage = json.optJSONArray("shops_page");
			for (int y = 0; y < shopsPage.length(); y++) {
				JSONObject shopJSON = shopsPage.optJSONObject(y);
				shops.add(ShopParser.fromJson(shopJSON));
			}
		}
		Intent in = new Intent().setClass(this, ShopsMapActivity.class);
		// The ArrayList travels as a Serializable extra, which is why ShopParser implements
		// Serializable.
		in.putExtra("shops", shops);
		startActivity(in);
		overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
	}

	@Override
	public void onShopSelected(ShopParser shop) {
		// Analytics failures are swallowed so opening the shop still happens.
		try {
			AnalyticsTracker.getInstance(ShopSearchActivity.this).logShopView(shop, "ShopsList");
		} catch (Exception e) {
		}
		Intent i = new Intent().setClass(ShopSearchActivity.this, ShopActivity.class);
		i.putExtra("shop", shop);
		startActivity(i);
		overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
	}

	/**
	 * The response envelope has a "result" object with an "error" flag and a "description", and
	 * the data under "response". A missing "result" throws inside the try and falls to the generic
	 * error.
	 */
	private final Response.Listener<JSONObject> countriesListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject json) {
			try {
				JSONObject result = json.optJSONObject("result");
				if (result.optBoolean("error")) {
					showToast(json.optJSONObject("result").optString("description"));
					simpleRegionLayout.setVisibility(View.GONE);
					multipleRegionLayout.setVisibility(View.GONE);
					loadingLayout.setVisibility(View.GONE);
				} else {
					JSONObject response = json.optJSONObject("response");
					showCountries(response.optJSONArray("countries"));
				}
			} catch (Exception e) {
				showToast(getString(R.string.comm_generic_error));
				simpleRegionLayout.setVisibility(View.GONE);
				multipleRegionLayout.setVisibility(View.GONE);
				loadingLayout.setVisibility(View.GONE);
			}
		}
	};
	Response.ErrorListener countriesErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			// Network or HTTP failure: the loading layout is hidden along with both layouts, so
			// nothing but the toast remains.
			simpleRegionLayout.setVisibility(View.GONE);
			multipleRegionLayout.setVisibility(View.GONE);
			loadingLayout.setVisibility(View.GONE);
			showToast(getString(R.string.comm_generic_error));
		}
	};

	private final Response.Listener<JSONObject> shopsListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject json) {
			// The dialog is dismissed before parsing, so it closes on success, on a server error
			// flag and on a parse failure alike.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			try {
				JSONObject result = json.optJSONObject("result");
				if (result.optBoolean("error")) {
					showToast(json.optJSONObject("result").optString("description"));
				} else {
					JSONObject response = json.optJSONObject("response");
					openShopsMap(response.optJSONArray("shops_pages"));
				}
			} catch (Exception e) {
				showToast(getString(R.string.comm_generic_error));
			}
		}
	};
	private final Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			// Unlike canceling the dialog, a failed request keeps the user on this screen.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			showToast(getString(R.string.comm_generic_error));
		}
	};
}
