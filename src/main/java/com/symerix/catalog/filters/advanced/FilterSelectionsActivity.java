/*
 * Lets the user toggle the options of one advanced filter category and re-queries the product
 * filter service after each toggle. A tap flips an option, saveSelections copies the chosen keys
 * into SelectedFilters, and fetchProducts posts them. The reply updates the option lists through
 * AdvancedFilterOptions.applyResponse and stores the product pages. menuState drives the OK button
 * and the progress bar, and each change to it is followed by invalidateOptionsMenu, which leads to
 * onPrepareOptionsMenu. Leaving by OK, home or back hands the pages, selections and options to the
 * caller only once a reply has supplied pages.
 */
package com.symerix.catalog.filters.advanced;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.symerix.BaseSymerixActivity;
import com.symerix.R;
import com.symerix.catalog.filters.SelectedFilters;
import com.symerix.volley.HeaderJsonRequest;
import com.symerix.volley.VolleySingleton;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterSelectionsActivity extends BaseSymerixActivity {

    // Menu states
    private static final int MENU_EMPTY = 0;
    private static final int MENU_LOADING = 1;
    private static final int MENU_PROCESSED = 2;

    /**
     * Holds one of the three MENU_ states. It is saved across re-creation so that a request still
     * loading can be sent again.
     */
    int menuState;
    /**
     * Is the same list object that advancedOptions holds for the current category, so selection
     * flags set on it persist there.
     */
    ArrayList<FilterOption> items;
    FilterOptionAdapter adapter;
    AdvancedFilterOptions advancedOptions;
    SelectedFilters selectedFilters;
    /**
     * Holds the product pages from the latest successful reply; a non-null value is what allows an
     * OK result.
     */
    JSONArray productPages;
    private ListView listView;
    private ProgressBar progressBar;
    /**
     * Category index from 0 to 5: formats, servings, flavors, campaigns, applications, claims, in
     * the same order in setupTitle, setupList and saveSelections.
     */
    private int filterType;
    private final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject result) {
            // The state moves to processed before parsing, so a reply flagged as an error still
            // shows OK while productPages keeps its previous value.
            menuState = MENU_PROCESSED;
            ActivityCompat.invalidateOptionsMenu(FilterSelectionsActivity.this);
            try {
                JSONObject response;
                // A missing result or response object throws a NullPointerException, and a missing
                // products_filters throws a JSONException. Both land in the catch below, which
                // resets the state to empty.
                if (!result.optJSONObject("result").optBoolean("error")) {
                    response = result.optJSONObject("response");
                    JSONArray pages = response.optJSONArray("products_pages");
                    JSONObject productFilters = response.getJSONObject("products_filters");
                    advancedOptions = AdvancedFilterOptions.applyResponse(advancedOptions, productFilters, selectedFilters);
                    productPages = pages;
                }
            } catch (Exception e) {
                menuState = MENU_EMPTY;
                ActivityCompat.invalidateOptionsMenu(FilterSelectionsActivity.this);
            }
        }
    };
    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            // A network or server failure hides OK and the progress bar but keeps any earlier
            // product pages.
            menuState = MENU_EMPTY;
            ActivityCompat.invalidateOptionsMenu(FilterSelectionsActivity.this);
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_filter_selections);

        // toolbar is a field inherited from the base activity.
        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        menuState = MENU_EMPTY;

        listView = (ListView) findViewById(R.id.lv_filter_options);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int position,
                                    long id) {

                FilterOption item = items.get(position);
                item.setSelected(!item.isSelected());
                adapter.notifyDataSetChanged();
                fetchProducts();
            }
        });

        progressBar = (ProgressBar) findViewById(R.id.pb_filter_selection);
        progressBar.setVisibility(View.INVISIBLE);

        // On first start, the title is the caller's filter_name in upper case and filterType picks
        // the category to show.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null
                    && extras.containsKey("selected_filters")
                    && extras.containsKey("filter_name")
                    && extras.containsKey("advanced_options")
                    && extras.containsKey("filter_type")) {
                selectedFilters = (SelectedFilters) extras.getSerializable("selected_filters");
                advancedOptions = (AdvancedFilterOptions) extras.getSerializable("advanced_options");
                actionBar.setTitle(extras.getString("filter_name").toUpperCase(Locale.getDefault()));
                actionBar.setSubtitle(getString(R.string.adv_filter_subtitle));
                filterType = extras.getInt("filter_type");
            }
        } else {
            // After re-creation, the title is the saved toolbar title and the product pages are
            // parsed back from their JSON text. The OK state comes back only if that parse
            // succeeds.
            selectedFilters = (SelectedFilters) savedInstanceState.getSerializable("selected_filters");
            advancedOptions = (AdvancedFilterOptions) savedInstanceState.getSerializable("advanced_options");
            filterType = savedInstanceState.getInt("filter_type");
            actionBar.setTitle(savedInstanceState.getCharSequence("filter_title"));
            actionBar.setSubtitle(getString(R.string.adv_filter_subtitle));
            String pages = savedInstanceState.getString("product_pages");
            if (pages != null) {
                try {
                    productPages = new JSONArray(pages);
                    menuState = MENU_PROCESSED;
                } catch (JSONException e) {
                    productPages = null;
                }
            }
        }

        // Both calls depend on filterType, advancedOptions and selectedFilters having been set by
        // the branch above.
        setupTitle();
        setupList();
        // A request pending at the save is sent again, as its reply went to the old screen.
        if (savedInstanceState != null && savedInstanceState.getInt("menu_state") == MENU_LOADING) {
            fetchProducts();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("selected_filters", selectedFilters);
        outState.putSerializable("advanced_options", advancedOptions);
        outState.putInt("filter_type", filterType);
        outState.putInt("menu_state", menuState);
        // The title is saved because the filter_name extra is read only on first start.
        outState.putCharSequence("filter_title", getSupportActionBar().getTitle());
        if (productPages != null) {
            // The pages are stored as JSON text because Bundle has no slot for a JSONArray;
            // onCreate parses them back.
            outState.putString("product_pages", productPages.toString());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.ok_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // Home and OK share one exit path with onBackPressed. The result is RESULT_OK with
            // pages, selections and options once a reply has supplied pages, and otherwise
            // RESULT_CANCELED with no extras.
            case android.R.id.home:
            case R.id.action_ok:
                Intent returnIntent = new Intent();
                if (productPages != null && selectedFilters != null) {
                    returnIntent.putExtra("product_pages", productPages.toString());
                    returnIntent.putExtra("selected_filters", selectedFilters);
                    returnIntent.putExtra("advanced_options", advancedOptions);
                    setResult(RESULT_OK, returnIntent);
                } else {
                    setResult(RESULT_CANCELED, returnIntent);
                }
                finish();
                // The transition override follows finish so that it applies to this screen's exit.
                overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Follows the same result rules as the home and OK items.
        Intent returnIntent = new Intent();
        if (productPages != null && selectedFilters != null) {
            returnIntent.putExtra("product_pages", productPages.toString());
            returnIntent.putExtra("selected_filters", selectedFilters);
            returnIntent.putExtra("advanced_options", advancedOptions);
            setResult(RESULT_OK, returnIntent);
        } else {
            setResult(RESULT_CANCELED, returnIntent);
        }
        finish();
        overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The cart item is hidden on this screen in every state, so the menu must contain
        // action_cart.
        menu.findItem(R.id.action_cart).setVisible(false);

        // Maps each state to the OK item's visibility and the progress bar; this runs after each
        // invalidateOptionsMenu call.
        switch (menuState) {
            case MENU_EMPTY:
                menu.findItem(R.id.action_ok).setVisible(false);
                progressBar.setVisibility(View.INVISIBLE);
                break;
            case MENU_LOADING:
                menu.findItem(R.id.action_ok).setVisible(false);
                progressBar.setVisibility(View.VISIBLE);
                break;
            case MENU_PROCESSED:
                menu.findItem(R.id.action_ok).setVisible(true);
                progressBar.setVisibility(View.INVISIBLE);
                break;
            default:
        }

        return true;
    }

    void setupTitle() {
        // An unknown filterType leaves the heading empty.
        String filterName = "";
        switch (filterType) {
            case 0:
                filterName = getString(R.string.adv_filter_format_title);
                break;
            case 1:
                filterName = getString(R.string.adv_filter_servings_title);
                break;
            case 2:
                filterName = getString(R.string.adv_filter_flavors_title);
                break;
            case 3:
                filterName = getString(R.string.adv_filter_campaigns_title);
                break;
            case 4:
                filterName = getString(R.string.adv_filter_applications_title);
                break;
            case 5:
                filterName = getString(R.string.adv_filter_claims_title);
                break;
            default:
                break;
        }
        ((TextView) findViewById(R.id.tv_filter_selection_title)).setText(filterName);
    }

    void setupList() {

        // Starts as an empty list, so an unknown filterType still gets an empty adapter. A known
        // type replaces it with the stored list; if that list is null, no adapter is set.
        items = new ArrayList<>();
        ArrayList<String> selectedOptions = null;
        switch (filterType) {
            case 0:
                items = advancedOptions.getFormats();
                selectedOptions = selectedFilters.getFormats();
                break;
            case 1:
                items = advancedOptions.getServings();
                selectedOptions = selectedFilters.getServings();
                break;
            case 2:
                items = advancedOptions.getFlavors();
                selectedOptions = selectedFilters.getFlavors();
                break;
            case 3:
                items = advancedOptions.getCampaigns();
                selectedOptions = selectedFilters.getCampaigns();
                break;
            case 4:
                items = advancedOptions.getApplications();
                selectedOptions = selectedFilters.getApplications();
                break;
            case 5:
                items = advancedOptions.getClaims();
                selectedOptions = selectedFilters.getClaims();
                break;
            default:
                break;
        }
        if (items != null) {
            // Flags are only ever set here, never cleared, so flags already stored on the options
            // stay as they are.
            if (selectedOptions != null) {
                for (int i = 0; i < selectedOptions.size(); i++) {
                    for (int j = 0; j < items.size(); j++) {
                        // The selected value must equal the whole key.
                        if (items.get(j).getKey().equals(selectedOptions.get(i))) {
                            items.get(j).setSelected(true);
                        }
                    }
                }
            }
            // The adapter wraps the same list, so flags flipped by taps are seen by both the
            // adapter and saveSelections.
            adapter = new FilterOptionAdapter(this, 0, items);
            listView.setAdapter(adapter);
        }
    }

    /**
     * Collects the keys of selected options in list order and replaces the category's list in
     * selectedFilters. Example: keys [a, b, c] with b and c selected give [b, c]. Clearing every
     * option gives an empty list, which lets applyResponse refresh that category again.
     */
    void saveSelections() {
        ArrayList<String> selOptions = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSelected()) {
                selOptions.add(items.get(i).getKey());
            }
        }
        switch (filterType) {
            case 0:
                selectedFilters.setFormats(selOptions);
                break;
            case 1:
                selectedFilters.setServings(selOptions);
                break;
            case 2:
                selectedFilters.setFlavors(selOptions);
                break;
            case 3:
                selectedFilters.setCampaigns(selOptions);
                break;
            case 4:
                selectedFilters.setApplications(selOptions);
                break;
            case 5:
                selectedFilters.setClaims(selOptions);
                break;
            default:
                break;
        }
    }

    final void fetchProducts() {

        // The loading state is set first so the progress bar shows while the request runs.
        menuState = MENU_LOADING;
        ActivityCompat.invalidateOptionsMenu(this);

        // Cancelling earlier requests with the same tag keeps a reply from a previous tap from
        // overwriting the newer one.
        VolleySingleton.getInstance(this).getRequestQueue().cancelAll("ProductFilterSelection");
        JSONObject requestBody;
        try {
            // Selections are copied into selectedFilters first so the body reflects the tap that
            // triggered this call.
            saveSelections();
            requestBody = selectedFilters.toJson();
        } catch (JSONException e) {
            // If the selections cannot be turned into JSON, the screen closes with a cancelled
            // result.
            menuState = MENU_EMPTY;
            ActivityCompat.invalidateOptionsMenu(this);
            Intent returnIntent = new Intent();
            setResult(RESULT_CANCELED, returnIntent);
            finish();
            overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
            return;
        }
        HeaderJsonRequest request = new HeaderJsonRequest(this, Request.Method.POST,
                "https://api.shop.example/v1/wsfilter/filter", null, requestBody, responseListener, errorListener);
        // The tag lets the next fetchProducts call cancel this request.
        request.setTag("ProductFilterSelection");
        VolleySingleton.getInstance(this).getRequestQueue().add(request);
    }
}
