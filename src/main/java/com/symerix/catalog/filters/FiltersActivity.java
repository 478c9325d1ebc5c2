/*
 * Android screen that narrows a product list by manufacturer, category and advanced options,
 * posting the current selection to a filter web service and showing how many products still match.
 * onCreate rebuilds its state and tab pages from the launching intent, and the tab fragments call
 * back through the listener interfaces. Price and manufacturer/category picks post at once, while
 * option and ingredient picks open child screens whose results come back through onActivityResult.
 * Each successful answer replaces productPages, numProducts and advancedOptions, then refreshes
 * the advanced tab and the results count, which also drives the menu state.
 */
package com.symerix.catalog.filters;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.symerix.BaseSymerixActivity;
import com.symerix.R;
import com.symerix.catalog.filters.advanced.AdvancedFiltersFragment;
import com.symerix.catalog.filters.advanced.AdvancedFilterOptions;
import com.symerix.catalog.filters.advanced.FilterSelectionsActivity;
import com.symerix.catalog.filters.advanced.FilterWordsActivity;
import com.symerix.catalog.filters.advanced.IngredientSelectListener;
import com.symerix.catalog.filters.advanced.OptionSelectListener;
import com.symerix.catalog.filters.advanced.PriceRangeListener;
import com.symerix.utils.tabs.CustomViewPager;
import com.symerix.utils.tabs.SlidingTabLayout;
import com.symerix.utils.tabs.TabColorizer;
import com.symerix.volley.HeaderJsonRequest;
import com.symerix.volley.VolleySingleton;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FiltersActivity extends BaseSymerixActivity implements OptionSelectListener, IngredientSelectListener, PriceRangeListener, FilterSelectedListener {

	// Menu states: no filter active (ok/clear hidden) and filter active (ok/clear shown)
	private static final int STATE_FILTER = 0;
	/**
	 * updateResultsCount switches between these two values and then invalidates the menu, and
	 * onPrepareOptionsMenu reads them back.
	 */
	private static final int STATE_ACTIVATED_FILTER = 1;

	/**
	 * Shared, mutable selection: it is serialised as the request body, sent to child screens and
	 * returned to the caller.
	 */
	SelectedFilters selectedFilters;
	AdvancedFilterOptions advancedOptions;
	/**
	 * Baseline count from the caller; numProducts below it means some filter has narrowed the
	 * list.
	 */
	int initialNumProducts;
	int numProducts;
	private String filterName;
	/**
	 * Service path that decides which simple tabs exist: only manufacturers for catproducts, only
	 * categories for manproducts, both otherwise.
	 */
	private String filterType;

	/**
	 * Starts at 0, that is STATE_FILTER, until updateResultsCount sets it.
	 */
	private int state;

	AdvancedFiltersFragment advancedFilters;
	/**
	 * Stays null when filterType is manproducts, and categoriesFilters stays null when it is
	 * catproducts.
	 */
	SimpleFilterFragment manufacturersFilters;
	SimpleFilterFragment categoriesFilters;

	/**
	 * Array of page objects, each holding a products_ids array; null until a filter answer or
	 * child result arrives, and its presence decides the result code on leaving.
	 */
	JSONArray productPages;

	/**
	 * Refers only to the most recent dialog, because showProgress creates a new one on every call.
	 */
	ProgressDialog progressDialog;
	private TextView resultsText;
	private LinearLayout resultsLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Passing null rather than savedInstanceState keeps the fragment manager from restoring
		// old fragments alongside the new ones built below.
		super.onCreate(null);
		setContentView(R.layout.activity_filters);

		toolbar = (Toolbar) findViewById(R.id.app_bar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		// Fragments are not restored from saved state, so on recreation the fields and tabs are
		// rebuilt from the intent here.
		Bundle extras = getIntent().getExtras();
		// All six keys are required; if any is missing the method returns with the fields null and
		// no tabs, so leaving through home gives RESULT_CANCELED.
		if (extras == null || !(extras.containsKey("selected_filters") && extras.containsKey("filter_name")
				&& extras.containsKey("filter_type") && extras.containsKey("advanced_options")
				&& extras.containsKey("initial_num_products") && extras.containsKey("num_products")))
			return;
		selectedFilters = (SelectedFilters) extras.getSerializable("selected_filters");
		advancedOptions = (AdvancedFilterOptions) extras.getSerializable("advanced_options");
		initialNumProducts = extras.getInt("initial_num_products");
		numProducts = extras.getInt("num_products");

		// getString must return non-null here, or toUpperCase throws.
		filterName = extras.getString("filter_name").toUpperCase(Locale.getDefault());
		filterType = extras.getString("filter_type");

		actionBar.setTitle(getString(R.string.filter_subtitle));

		ArrayList filterManufacturers = null;
		ArrayList filterCategories = null;

		// matches needs the whole string to match, and these patterns hold no special characters,
		// so it behaves as equality; any other value builds both tabs.
		if (filterType.matches("wsfilter/catproducts")){
			filterManufacturers = (ArrayList) extras.getSerializable(
					"filterManufacturers");
			// The second argument is 0 for manufacturers and 1 for categories, the same value
			// filterByText treats as a category.
			manufacturersFilters = SimpleFilterFragment.newInstance(selectedFilters.getManufacturerId(), 0, filterManufacturers);
		}
		else {
			if (filterType.matches("wsfilter/manproducts")) {
				filterCategories = (ArrayList) extras.getSerializable(
						"filterCategories");
				categoriesFilters = SimpleFilterFragment.newInstance(selectedFilters.getCategoryId(), 1, filterCategories);
			} else {
				filterManufacturers = (ArrayList) extras.getSerializable(
						"filterManufacturers");
				manufacturersFilters = SimpleFilterFragment.newInstance(selectedFilters.getManufacturerId(), 0, filterManufacturers);
				filterCategories = (ArrayList) extras.getSerializable(
						"filterCategories");
				categoriesFilters = SimpleFilterFragment.newInstance(selectedFilters.getCategoryId(), 1, filterCategories);
			}
		}

		advancedFilters = AdvancedFiltersFragment.newInstance(selectedFilters, advancedOptions);

		FiltersPagerAdapter adapter = new FiltersPagerAdapter(getSupportFragmentManager(), FiltersActivity.this);
		adapter.setAdvancedFragment(advancedFilters);
		if (filterType.matches("wsfilter/catproducts")){
			adapter.setManufacturersFragment(manufacturersFilters);
		}
		else {
			if (filterType.matches("wsfilter/manproducts")) {
				adapter.setCategoriesFragment(categoriesFilters);
			} else {
				adapter.setManufacturersFragment(manufacturersFilters);
				adapter.setCategoriesFragment(categoriesFilters);
			}
		}

		CustomViewPager pager = (CustomViewPager) findViewById(R.id.filters_viewpager);
		// There are at most three pages, so a limit of three keeps every tab alive while others
		// are shown.
		pager.setOffscreenPageLimit(3);
		// The pages are new on recreation too, so the old pages' saved state is not restored.
		pager.setSaveEnabled(false);
		pager.setAdapter(adapter);

		SlidingTabLayout tabs = (SlidingTabLayout) findViewById(R.id.filters_sliding_tabs);
		tabs.setDistributeEvenly(true);
		tabs.setCustomTabColorizer(new TabColorizer() {
			@Override
			public int getIndicatorColor(int position) {
				// Every tab position gets the same indicator colour.
				return getResources().getColor(R.color.Pink1);
			}
		});
		tabs.setViewPager(pager);

		resultsText = (TextView) findViewById(R.id.tv_filters_num_results);
		resultsLayout = (LinearLayout) findViewById(R.id.layout_filters_num_results);
		// Must run after both views are bound above, since it writes to them.
		updateResultsCount();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		menu.findItem(R.id.action_cart).setVisible(false);
		menu.findItem(R.id.action_chat).setVisible(false);
		// state comes from updateResultsCount; ok and clear show only while the result count is
		// below the starting count.
		switch (state) {
			case STATE_FILTER:
				menu.findItem(R.id.action_ok).setVisible(false);
				menu.findItem(R.id.action_clear).setVisible(false);
				break;

			case STATE_ACTIVATED_FILTER:
				menu.findItem(R.id.action_ok).setVisible(true);
				menu.findItem(R.id.action_clear).setVisible(true);
				break;
		}

		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.clear_ok_menu, menu);
		return true;
	}

	@Override 
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			// The back arrow falls through to ok, so both hand back the current result. RESULT_OK
			// is set only once productPages exists; otherwise the caller receives RESULT_CANCELED
			// and keeps its list.
			case android.R.id.home:
			case R.id.action_ok:
				Intent returningIntent = new Intent();
				if (productPages != null && selectedFilters != null) {
					returningIntent.putExtra("product_pages", productPages.toString());
					returningIntent.putExtra("selected_filters", selectedFilters);
					returningIntent.putExtra("advanced_options", advancedOptions);

					setResult(RESULT_OK, returningIntent);
				}
				else
					setResult(RESULT_CANCELED, returningIntent);
				finish();
				overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
				return true;

			case R.id.action_clear:
				clearFilters();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Sums the products_ids lengths over all pages, and a page without that array adds zero.
	 * Example: [{products_ids:[a,b]},{products_ids:[c]},{}] gives 3.
	 */
	private int countProducts(JSONArray productPages) {
		int n = 0;
		for (int i = 0; i < productPages.length(); i ++) {
			JSONObject pageObject = productPages.optJSONObject(i);
			JSONArray products = pageObject.optJSONArray("products_ids");
			if (products != null)
				n += products.length();
		}
		return n;
	}

	/**
	 * Creates the options object on first use, then merges the products_filters answer with the
	 * current selection through the static applyResponse.
	 */
	private void applyAdvancedOptions(JSONObject productsFilters) {
		if (advancedOptions == null)
			advancedOptions = new AdvancedFilterOptions();
		AdvancedFilterOptions.applyResponse(advancedOptions, productsFilters, selectedFilters);
	}

	/**
	 * Example: initial 120 and current 45 shows the count "45" with ok and clear visible; current
	 * 120 or more hides the count and both items. The menu is invalidated in both branches so
	 * onPrepareOptionsMenu rereads state.
	 */
	final void updateResultsCount() {
		if (numProducts < initialNumProducts) {
			state = STATE_ACTIVATED_FILTER;
			ActivityCompat.invalidateOptionsMenu(this);
			resultsLayout.setVisibility(View.VISIBLE);
			resultsText.setText(String.valueOf(numProducts));
		}
		else {
			state = STATE_FILTER;
			ActivityCompat.invalidateOptionsMenu(this);
			resultsLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Opens the option picker with request code 1, which onActivityResult handles. Here
	 * filter_type carries the fragment's int type, not the string path this screen receives.
	 */
	@Override
	public void openOption(int type) {
		final Intent intentFilterSelectors = new Intent().setClass(this, FilterSelectionsActivity.class);
		intentFilterSelectors.putExtra("filter_name", filterName);
		intentFilterSelectors.putExtra("selected_filters", selectedFilters);
		intentFilterSelectors.putExtra("advanced_options", advancedOptions);
		intentFilterSelectors.putExtra("filter_type", type);
		startActivityForResult(intentFilterSelectors, 1);
		overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
	}

	/**
	 * Same hand-off as openOption, but to the word picker, also with request code 1.
	 */
	@Override
	public void openIngredient(int type) {
		final Intent intentFilterIngredients = new Intent().setClass(this, FilterWordsActivity.class);
		intentFilterIngredients.putExtra("filter_name", filterName);
		intentFilterIngredients.putExtra("selected_filters", selectedFilters);
		intentFilterIngredients.putExtra("advanced_options", advancedOptions);
		intentFilterIngredients.putExtra("filter_type", type);
		startActivityForResult(intentFilterIngredients, 1);
		overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
	}

	@Override
	public void onPriceRangeChanged(int type, int option) {
		//Price range should filter directly
		filterByOption(type, option);
	}

	/**
	 * type 1 changes the category and any other value changes the manufacturer.
	 */
	@Override
	public void onFilterSelected(int type, String option) {
		filterByText(type, option);
	}

	/**
	 * An empty string marks "no selection". Only the manufacturer and category ids are reset;
	 * every other field of selectedFilters goes into the request unchanged.
	 */
	private void clearFilters() {
		if (filterType.matches("wsfilter/catproducts")) {
			selectedFilters.setManufacturerId("");
			manufacturersFilters.applySelection("");
		}

		else if (filterType.matches("wsfilter/manproducts")) {
			selectedFilters.setCategoryId("");
			categoriesFilters.applySelection("");

		}
		else{
			selectedFilters.setManufacturerId("");
			manufacturersFilters.applySelection("");
			selectedFilters.setCategoryId("");
			categoriesFilters.applySelection("");
		}

		// The cleared selections are set before the request, so the request posts the cleared
		// state.
		clearRemoteFilters();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Cancelled results and other request codes are ignored. The JSON is parsed first, so a
		// malformed string throws before any field is replaced.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			try {
				productPages = new JSONArray(data.getStringExtra("product_pages"));
				selectedFilters = (SelectedFilters) data.getSerializableExtra("selected_filters");
				advancedOptions = (AdvancedFilterOptions) data.getSerializableExtra("advanced_options");
				numProducts = countProducts(productPages);
				advancedFilters.updateFilters(selectedFilters, advancedOptions, initialNumProducts, numProducts);
				updateResultsCount();
			}
			catch (JSONException ignore) {
				ignore.printStackTrace();
			}
		}
	}

	/**
	 * Cancelling the dialog closes the screen without calling setResult here.
	 */
	void showProgress(String message) {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(message);
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				finish();
				overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
			}
		});
		progressDialog.show();
	}

	/**
	 * The new price is stored before the request is built, so the posted body already carries it.
	 */
	private void filterByOption(final int type, int option) {

		showProgress(getString(R.string.filtering));

		selectedFilters.setPriceMax(option);
		Response.Listener<JSONObject> filterResponseListener;
		filterResponseListener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();

				try {
					// A missing result object throws, and the catch below ends the handler
					// silently; an answer whose error flag is true changes nothing.
					boolean success = !response.optJSONObject("result").optBoolean("error");

					if (success) {
						JSONObject jsonData = response.optJSONObject("response");

						productPages = jsonData.optJSONArray("products_pages");
						numProducts = countProducts(productPages);
						// getJSONObject throws when products_filters is absent. productPages and
						// numProducts are already replaced by then, but the advanced tab and the
						// count are not refreshed.
						JSONObject productsFilters = jsonData.getJSONObject("products_filters");
						applyAdvancedOptions(productsFilters);
						advancedFilters.updateFilters(selectedFilters, advancedOptions, initialNumProducts, numProducts);
						updateResultsCount();
					}
				} catch (Exception ignore) {}
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
				Toast.makeText(FiltersActivity.this, "Error de conexión", Toast.LENGTH_SHORT).show();
				// On failure the price max is set to the value passed as type, and the advanced
				// tab is redrawn with it.
				selectedFilters.setPriceMax(type);
				advancedFilters.updateFilters(selectedFilters, advancedOptions, initialNumProducts, numProducts);
			}
		};
		// Cancelling by tag drops any earlier filter request still queued, so Volley delivers no
		// response for it and only the latest selection's answer updates the screen.
		VolleySingleton.getInstance(this).getRequestQueue().cancelAll("ProductFilter");

		JSONObject filterJson;
		try {
			// If the selection cannot be serialised, the screen closes with RESULT_CANCELED
			// instead of sending a request.
			filterJson = selectedFilters.toJson();
		} catch (JSONException e) {
			Intent returningIntent = new Intent();
			setResult(RESULT_CANCELED, returningIntent);
			finish();
			overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
			return;
		}

		HeaderJsonRequest request = new HeaderJsonRequest(this, Request.Method.POST, "https://api.shop.example/v1/wsfilter/filter",
				null, filterJson, filterResponseListener, errorListener);

		request.setTag("ProductFilter");
		VolleySingleton.getInstance(this).getRequestQueue().add(request);

	}

	private void filterByText(final int type, String text) {
		showProgress(getString(R.string.filtering));
		String oldValue;
		// Keeps the previous id so the error listener can restore it. Type 1 is the category tab
		// and anything else is the manufacturer tab.
		if (type == 1){
			oldValue=selectedFilters.getCategoryId();
			selectedFilters.setCategoryId(text);
			categoriesFilters.applySelection(text);
		}
		else {
			oldValue=selectedFilters.getManufacturerId();
			selectedFilters.setManufacturerId(text);
			manufacturersFilters.applySelection(text);
		}
		// Set before the request is sent; the request serialises this same object, so there is
		// nothing else to save.

		Response.Listener<JSONObject> filterResponseListener;
		filterResponseListener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();

				try {
					boolean success = !response.optJSONObject("result").optBoolean("error");

					if (success) {
						JSONObject jsonData = response.optJSONObject("response");

						productPages = jsonData.optJSONArray("products_pages");
						numProducts = countProducts(productPages);
						// Unlike filterByOption, the count is refreshed before products_filters is
						// read, so an answer that lacks it still updates the visible count.
						updateResultsCount();

						JSONObject productsFilters = jsonData.getJSONObject("products_filters");
						applyAdvancedOptions(productsFilters);
						advancedFilters.updateFilters(selectedFilters, advancedOptions, initialNumProducts, numProducts);
					}
				} catch (Exception ignore) {}
			}
		};

		// Gives the anonymous error listener a final copy of the previous id.
		final String finalOldValue = oldValue;
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
				Toast.makeText(FiltersActivity.this, "Error de conexión", Toast.LENGTH_SHORT).show();
				// Restores the id and the tab selection to what they were before this request, so
				// the list and the tab agree after a failed call.
				if (type==1){
					selectedFilters.setCategoryId(finalOldValue);
					categoriesFilters.applySelection(finalOldValue);
				}
				else {
					selectedFilters.setManufacturerId(finalOldValue);
					manufacturersFilters.applySelection(finalOldValue);
				}
			}
		};
		VolleySingleton.getInstance(this).getRequestQueue().cancelAll("ProductFilter");

		JSONObject filterJson;
		try {
			filterJson = selectedFilters.toJson();
		} catch (JSONException e) {
			Intent returningIntent = new Intent();
			setResult(RESULT_CANCELED, returningIntent);
			finish();
			overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
			return;
		}

		HeaderJsonRequest request = new HeaderJsonRequest(this, Request.Method.POST, "https://api.shop.example/v1/wsfilter/filter",
				null, filterJson, filterResponseListener, errorListener);

		request.setTag("ProductFilter");
		VolleySingleton.getInstance(this).getRequestQueue().add(request);
	}

	/**
	 * Posts the selection after clearFilters has emptied its ids; on failure only a toast is shown
	 * and the ids stay cleared.
	 */
	private void clearRemoteFilters() {
		showProgress(getString(R.string.filter_deleting));

		Response.Listener<JSONObject> filterResponseListener;
		filterResponseListener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					// Dismissal is wrapped separately so that an exception from it cannot stop the
					// answer from being applied below.
					if (progressDialog != null && progressDialog.isShowing())
						progressDialog.dismiss();
				} catch (Exception ignore) {
				}

				try {
					boolean success = !response.optJSONObject("result").optBoolean("error");

					if (success) {
						JSONObject jsonData = response.optJSONObject("response");

						productPages = jsonData.optJSONArray("products_pages");
						numProducts = countProducts(productPages);

						JSONObject productsFilters = jsonData.getJSONObject("products_filters");
						applyAdvancedOptions(productsFilters);
						advancedFilters.updateFilters(selectedFilters, advancedOptions, initialNumProducts, numProducts);
						updateResultsCount();
					}
				} catch (Exception ignore) {
				}

			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
				Toast.makeText(FiltersActivity.this, "Error de conexión", Toast.LENGTH_SHORT).show();
			}
		};
		// As in the other request builders, any pending filter request is cancelled so an older
		// answer cannot overwrite the cleared result.
		VolleySingleton.getInstance(this).getRequestQueue().cancelAll("ProductFilter");

		JSONObject filterJson;
		try {
			filterJson = selectedFilters.toJson();
		} catch (JSONException e) {
			Intent returningIntent = new Intent();
			setResult(RESULT_CANCELED, returningIntent);
			finish();
			overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
			return;
		}

		HeaderJsonRequest request = new HeaderJsonRequest(this, Request.Method.POST, "https://api.shop.example/v1/wsfilter/filter",
				null, filterJson, filterResponseListener, errorListener);

		request.setTag("ProductFilter");
		VolleySingleton.getInstance(this).getRequestQueue().add(request);
	}
}
