/*
 * Shows the products of one category or manufacturer and lets the user reorder, switch between
 * grid and list, open the full filter screen and clear filters. onCreate reads the filter type, id
 * and optional section from the Intent extras and sends the first load; ProductsListener then adds
 * the ProductListFragment and builds the order spinner, the category and manufacturer lists and
 * the shared selectedFilters and advancedFilters state. The order spinner, the clear button and
 * the FiltersActivity result all work on that shared selectedFilters object. The spinner and clear
 * paths post it through requestFilteredProducts, and FilterResponseListener refreshes the existing
 * fragment in place instead of adding a new one.
 */
package com.symerix.catalog.filters;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.symerix.BaseSymerixActivity;
import com.symerix.MainActivity;
import com.symerix.R;
import com.symerix.catalog.filters.advanced.AdvancedFilterOptions;
import com.symerix.catalog.products.ProductCountListener;
import com.symerix.catalog.products.ProductListFragment;
import com.symerix.catalog.search.SearchActivity;
import com.symerix.prefs.AppPreferences;
import com.symerix.volley.HeaderJsonRequest;
import com.symerix.volley.VolleySingleton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity to filter the list of products of a specific category or manufacturer.
 */
public class ProductsFilterActivity extends BaseSymerixActivity implements ProductCountListener {

    private ActionBar actionBar;
    /**
     * Path segment of the load URL such as wsfilter/catproducts; it also decides which id
     * applySelectedFilters keeps and is handed to ProductListFragment and FiltersActivity.
     */
    String filterType;
    private String filterId;
    String filterName;
    AppPreferences userPreferences;
    /**
     * Null unless the Intent carries filter_section; when set it replaces the preference section
     * both in the load URL and in the parsed SelectedFilters.
     */
    private String filterSection = null;
    /**
     * Current display mode, read from preferences in onCreate and flipped by ViewAsClickListener;
     * the first load passes it to the fragment as 1 for grid and 0 for list.
     */
    boolean gridView = false;
    LinearLayout optionsLayout;
    private LinearLayout clearLayout;
    ImageView viewAsButton;
    Spinner orderSpinner;

    /**
     * Rebuilt from scratch by loadFilterItems on each initial load and passed to FiltersActivity;
     * both lists stay null until the first successful response.
     */
    ArrayList<FilterItem> filterCategories;
    ArrayList<FilterItem> filterManufacturers;
    /**
     * Shared filter state read and replaced by the listeners below; it stays null until
     * ProductsListener has parsed the first response.
     */
    SelectedFilters selectedFilters;
    AdvancedFilterOptions advancedFilters;
    /**
     * The first nonzero count reported through onCountChanged; comparing it with numProducts
     * decides whether the clear button is shown.
     */
    int initialNumProducts;
    int numProducts;

    ProgressBar loadingBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of the saved state stops FragmentActivity from recreating saved
        // fragments, so the fragment that ProductsListener adds after the reload below is the only
        // one in the container.
        super.onCreate(null);
        setContentView(R.layout.activity_products_filter);
        userPreferences = new AppPreferences(this);

        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        // What categories, manufacturers to filter by or all products?
        Bundle intentParams = getIntent().getExtras();
        // With no extras, or without all three of filter_id, filter_name and filter_type, these
        // fields stay null; filter_section is read only when the other three are present.
        if (intentParams != null) {
            // Filter either by category or manufacturer
            if (intentParams.containsKey("filter_id") && intentParams.containsKey("filter_name") && intentParams.containsKey("filter_type")) {
                filterName = intentParams.getString("filter_name");
                actionBar.setTitle(filterName.toUpperCase(Locale.getDefault()));
                filterId = intentParams.getString("filter_id");
                filterType = intentParams.getString("filter_type");
                if (intentParams.containsKey("filter_section")) {
                    filterSection = intentParams.getString("filter_section");
                }
            }
        }

        optionsLayout = (LinearLayout) findViewById(R.id.layout_products_filter_options);
        optionsLayout.setVisibility(View.GONE);

        clearLayout = (LinearLayout) findViewById(R.id.layout_products_filter_clear);
        // The options bar starts hidden and the clear button is shown or hidden later by
        // onCountChanged.
        clearLayout.setOnClickListener(new ClearClickListener(this));

        viewAsButton = (ImageView) findViewById(R.id.img_products_filter_view_as);
        viewAsButton.setOnClickListener(new ViewAsClickListener(this));
        // The button always shows the icon of the mode it switches to: the list icon while in grid
        // mode and the grid icon while in list mode.
        gridView = userPreferences.isViewProductsAsGrid();
        if (gridView) {
            viewAsButton.setImageResource(R.drawable.categoria_listado);
        } else {
            viewAsButton.setImageResource(R.drawable.categoria_cuadricula);
        }

        loadingBar = (ProgressBar) findViewById(R.id.pb_products_filter_loading);

        {
            // Load the list of products, also when the Activity is restored, since the filter state is not kept
            loadProducts();
            // The listener is attached before the spinner has an adapter; options and the current
            // selection arrive with the first response in setupOrderSpinner.
            orderSpinner = (Spinner) findViewById(R.id.spinner_products_filter_order);
            orderSpinner.setOnItemSelectedListener(new OrderSelectedListener(this));
            LinearLayout open = (LinearLayout) findViewById(R.id.layout_products_filter_open_filters);
            open.setOnClickListener(new OpenFiltersClickListener(this));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * If the Activity is the root of its task, opens the main screen (MainActivity) before finishing,
     * so that going back does not leave the app.
     */
    @Override
    public void onBackPressed() {
        if (isTaskRoot()) {
            // Going back from the first screen would otherwise leave the app
            Intent intent = new Intent().setClass(ProductsFilterActivity.this, MainActivity.class);
            startActivity(intent);
        }
        finish();
        // The inverse fade pair reverses the fade_in_horiz transition used when this screen opens
        // search or the filters.
        overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The shared search_close_menu is trimmed here: search and cart stay visible and close is
        // hidden.
        MenuItem searchItem = menu.findItem(R.id.action_search);
        searchItem.setVisible(true);
        MenuItem closeItem = menu.findItem(R.id.action_close);
        closeItem.setVisible(false);
        MenuItem viewCartItem = menu.findItem(R.id.action_cart);
        viewCartItem.setVisible(true);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_close_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_search: {
                Intent i = new Intent().setClass(ProductsFilterActivity.this, SearchActivity.class);
                startActivity(i);
                overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
                break;
            }
            // The Up button does the same as onBackPressed, reopening MainActivity first when this
            // Activity is the task root.
            case android.R.id.home: {
                if (isTaskRoot()) {
                    // Going back from the first screen would otherwise leave the app
                    Intent intent = new Intent().setClass(ProductsFilterActivity.this, MainActivity.class);
                    startActivity(intent);
                }
                finish();
                overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
                break;
            }
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onCountChanged(int numProducts) {
        // Example: the first load reports 120, so initialNumProducts becomes 120 and the clear
        // button is hidden; a later filter reporting 35 shows it, and a return to 120 hides it
        // again. A first count of 0 leaves the baseline unset until a nonzero count arrives.
        if (initialNumProducts == 0) {
            initialNumProducts = numProducts;
        }
        this.numProducts = numProducts;
        // The subtitle is the count followed by the results string, such as 35 and then the
        // localized word for results.
        actionBar.setSubtitle(String.valueOf(this.numProducts ) +  " " + getString(R.string.filter_activity_results));
        if (initialNumProducts == this.numProducts) {
            clearLayout.setVisibility(View.GONE);
        } else {
            clearLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs only from ProductsListener after the first load; selectedFilters must be built before
     * setupOrderSpinner, which compares each option with its order.
     */
    void loadFilterOptions(JSONObject content) {
        // Obtain filter options
        JSONObject jsonFilterOptions = content.optJSONObject("products_filters");
        // Deserialize the filter options JSON
        selectedFilters = SelectedFilters.fromJson(this, jsonFilterOptions);
        // Override section id if there is a specific section we were filtering by
        if (filterSection != null) {
            // The Intent section wins over the section that the SelectedFilters constructor read
            // from preferences, keeping later filter requests in the same section as the load URL.
            selectedFilters.setSectionId(filterSection);
        }
        // Setup order spinner
        setupOrderSpinner(jsonFilterOptions);
        // Load manufacturers and categories into the filter items tree
        JSONArray jsonManufacturers = content.optJSONArray("manufacturers");
        JSONArray jsonCategories = content.optJSONArray("categories");
        loadFilterItems(jsonManufacturers, jsonCategories);
        // Load advanced filter options
        if (advancedFilters == null) {
            advancedFilters = new AdvancedFilterOptions();
        }
        // The same advancedFilters object is reused when it already exists, for example after
        // FiltersActivity returned one, and is updated from this response.
        AdvancedFilterOptions.applyResponse(advancedFilters, jsonFilterOptions, selectedFilters);
    }

    /**
     * Builds the spinner from the server's order list, and preselects the option whose value
     * equals the current order.
     */
    void setupOrderSpinner(JSONObject jsonFilterOptions) {
        // Setup order spinner
        ArrayList<OrderOption> orderOptions = new ArrayList<>();
        int selectedIndex = 0;
        JSONArray jsonOrder = jsonFilterOptions.optJSONArray("order");
        for (int i = 0; i < jsonOrder.length(); i++) {
            JSONObject jsonOption = jsonOrder.optJSONObject(i);
            String label = jsonOption.optString("key");
            int orderValue = jsonOption.optInt("value");
            // Example: values 1, 2 and 3 with current order 2 give index 1; with no match the
            // first option stays selected, and if several match the last one wins.
            if (selectedFilters.getOrder() == orderValue) {
                selectedIndex = i;
            }
            orderOptions.add(new OrderOption(orderValue, label));
        }
        ArrayAdapter<OrderOption> orderAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, orderOptions);
        orderAdapter.setDropDownViewResource(R.layout.spinnerrow_filter_order);
        orderSpinner.setAdapter(orderAdapter);
        // Setting the selection fires OrderSelectedListener, but since the chosen value equals
        // selectedFilters.getOrder() no new request is sent.
        orderSpinner.setSelection(selectedIndex);
    }

    void loadFilterItems(JSONArray jsonManufacturers, JSONArray jsonCategories) {
        // Load filter items
        filterCategories = new ArrayList<>();
        filterManufacturers = new ArrayList<>();
        // Each array element is parsed from depth 0 and its tree is appended in order; elements
        // that yield null are skipped, and a missing or empty array leaves an empty list.
        if (jsonManufacturers != null && jsonManufacturers.length() > 0) {
            for (int i = 0; i < jsonManufacturers.length(); i++) {
                JSONObject jsonManufacturer = jsonManufacturers.optJSONObject(i);
                ArrayList<FilterItem> manufacturers = FilterItem.parseTree(jsonManufacturer, 0);
                if (manufacturers != null) {
                    filterManufacturers.addAll(manufacturers);
                }
            }
        }
        if (jsonCategories != null && jsonCategories.length() > 0) {
            for (int i = 0; i < jsonCategories.length(); i++) {
                JSONObject jsonCategory = jsonCategories.optJSONObject(i);
                ArrayList<FilterItem> categories = FilterItem.parseTree(jsonCategory, 0);
                if (categories != null) {
                    filterCategories.addAll(categories);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 matches the startActivityForResult call in OpenFiltersClickListener;
        // other codes and cancelled results leave all state unchanged.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                try {
                    // The product pages are parsed first, so a malformed string throws before
                    // selectedFilters, advancedFilters or the fragment are touched.
                    JSONArray products = new JSONArray(data.getStringExtra("product_pages"));
                    selectedFilters = (SelectedFilters) data.getSerializableExtra("selected_filters");
                    advancedFilters = (AdvancedFilterOptions) data.getSerializableExtra("advanced_options");
                    ProductListFragment listFragment = (ProductListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container_products);
                    listFragment.setFilteredProducts(products);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Clears the selected filters and requests the list of products again.
     */
    final void applySelectedFilters() {
        // matches needs the whole string to equal the pattern, so only these exact types keep
        // their own id: a category listing keeps its category and clears the manufacturer, a
        // manufacturer listing does the reverse, and any other type clears both.
        if (filterType.matches("wsfilter/catproducts")) {
            selectedFilters.setManufacturerId("");
        } else if (filterType.matches("wsfilter/manproducts")) {
            selectedFilters.setCategoryId("");
        } else {
            selectedFilters.setManufacturerId("");
            selectedFilters.setCategoryId("");
        }
        // clearSelections resets only the advanced lists and the price limit; order, section and
        // the kept id survive into the new request.
        resetSelectedFilters();
        // Re-requests the filtered products with the cleared filters
        requestFilteredProducts();
    }

    private void resetSelectedFilters() {
        selectedFilters.clearSelections();
    }

    /**
     * Initial load of products.
     */
    private void loadProducts() {
        // Builds the load URL from the type, the id and the section; for example type
        // wsfilter/catproducts, id 12 and section 3 give the path wsfilter/catproducts/12?s=3.
        loadingBar.setVisibility(View.VISIBLE);
        String categoryId = userPreferences.getSectionId();
        if (filterSection != null) {
            categoryId = filterSection;
        }
        String url = "https://api.store.example/v1/" + filterType + "/" + filterId
                + "?s=" + categoryId;
        HashMap<String, String> headers = new HashMap<>();
        // The initial load sends no body, an empty header map and 0 as the second argument, while
        // the filter request sends the selectedFilters JSON with null headers and 1.
        HeaderJsonRequest jsObjRequest = new HeaderJsonRequest(
                this,
                0,
                url,
                headers,
                null,
                responseListener, errorListener
        );
        VolleySingleton.getInstance(this).getRequestQueue().add(jsObjRequest);
    }

    /**
     * Requests a list of filtered products.
     */
    final void requestFilteredProducts() {
        loadingBar.setVisibility(View.VISIBLE);
        JSONObject jsonBody;
        try {
            // toJson can throw, and then the screen falls back to a full reload from loadProducts
            // and a short error toast instead of sending the request.
            jsonBody = selectedFilters.toJson();
        } catch (Exception ex) {
            loadProducts();
            Toast.makeText(this, getString(R.string.filter_parser_error_make_clear), Toast.LENGTH_SHORT).show();
            return;
        }
        HeaderJsonRequest jsObjRequest = new HeaderJsonRequest(
                this,
                1,
                "https://api.store.example/v1/wsfilter/filter",
                null,
                jsonBody,
                filterResponseListener, errorListener
        );
        VolleySingleton.getInstance(this).getRequestQueue().add(jsObjRequest);
    }

    /**
     * Field initializers run when the instance is constructed, so these listeners exist before
     * onCreate calls loadProducts.
     */
    private final Response.Listener<JSONObject> responseListener = new ProductsListener(this);

    /**
     * Listener for responses of a filter request; updates the product list with the response.
     */
    private final Response.Listener<JSONObject> filterResponseListener = new FilterResponseListener(this);

    private final Response.ErrorListener errorListener = new LoadErrorListener(this);

    static class ClearClickListener implements View.OnClickListener {
                /**
                 * Each listener class is static and keeps only this explicit reference to the
                 * Activity, through which it reads and changes the package-visible fields.
                 */
                final ProductsFilterActivity activity;

    ClearClickListener(ProductsFilterActivity activity) {
            this.activity = activity;
                    }

    @Override
    public void onClick(View view) {
            activity.applySelectedFilters();
            }

    }

    static class ViewAsClickListener implements View.OnClickListener {
                final ProductsFilterActivity activity;

    ViewAsClickListener(ProductsFilterActivity activity) {
            this.activity = activity;
                    }

    @Override
    public void onClick(View view) {
                    // Get products fragment
                    ProductListFragment fragment = (ProductListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container_products);
                    if (activity.gridView) {
                    fragment.showList();
                    activity.viewAsButton.setImageResource(R.drawable.categoria_cuadricula);
                    } else {
                    fragment.showGrid();
                    activity.viewAsButton.setImageResource(R.drawable.categoria_listado);
                    }
                    activity.gridView = !activity.gridView;
                    // Save view as mode
                    activity.userPreferences.setViewProductsAsGrid(activity.gridView);
                    }

    }

    static class OrderSelectedListener implements AdapterView.OnItemSelectedListener {
                final ProductsFilterActivity activity;

    OrderSelectedListener(ProductsFilterActivity activity) {
            this.activity = activity;
                    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    OrderOption order = (OrderOption) activity.orderSpinner.getSelectedItem();
                    // Ignores selections made before the first response, and also the one made by
                    // setupOrderSpinner, because then the value equals the current order.
                    if (activity.selectedFilters != null && order.getValue() != activity.selectedFilters.getOrder()) {
                    order = (OrderOption) activity.orderSpinner.getSelectedItem();
                    activity.selectedFilters.setOrder(order.getValue());
                    activity.requestFilteredProducts();
                    }
                    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                    }

    static class OpenFiltersClickListener implements View.OnClickListener {
                final ProductsFilterActivity activity;

    OpenFiltersClickListener(ProductsFilterActivity activity) {
            this.activity = activity;
                    }

    @Override
    public void onClick(View view) {
                        Intent intent = new Intent().setClass(activity, FiltersActivity.class);
                        intent.putExtra("filter_name", activity.filterName);
                        intent.putExtra("filter_type", activity.filterType);
                        // All the state FiltersActivity needs is passed as extras; its result
                        // returns to onActivityResult under request code 1.
                        intent.putExtra("selected_filters", activity.selectedFilters);
                        intent.putExtra("advanced_options", activity.advancedFilters);
                        intent.putExtra("initial_num_products", activity.initialNumProducts);
                        intent.putExtra("num_products", activity.numProducts);
                        intent.putExtra("filterCategories", activity.filterCategories);
                        intent.putExtra("filterManufacturers", activity.filterManufacturers);
                        activity.startActivityForResult(intent, 1);
                        activity.overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
                    }

    }

    static class ProductsListener implements Response.Listener<JSONObject> {
                final ProductsFilterActivity activity;

    ProductsListener(ProductsFilterActivity activity) {
            this.activity = activity;
                    }

    @Override
    public void onResponse(JSONObject response) {
            // The loading bar is hidden before the result is checked, so it also disappears when
            // the server reports an error.
            activity.loadingBar.setVisibility(View.GONE);
            try {
                    JSONObject result = response.optJSONObject("result");
                    // Any exception in this block, such as a missing products_pages key, is
                    // swallowed; the options bar then stays hidden when the exception comes before
                    // it is shown.
                    if (!result.optBoolean("error")) {
                    JSONObject content = response.optJSONObject("response");
                    ProductListFragment fragment = ProductListFragment.newInstance(
                    content.getJSONArray("products_pages"),
                    activity.gridView ? 1 : 0,
                    activity.filterType
                    );
                    // The fragment is added rather than replaced, which is why onCreate discards
                    // saved fragments.
                    activity.getSupportFragmentManager().beginTransaction().add(
                    R.id.fragment_container_products,
                    fragment).commit();
                    // Show options
                    activity.optionsLayout.setVisibility(View.VISIBLE);
                    // Filter options are loaded after the fragment transaction is committed, so
                    // the order spinner is populated only once the products are in place.
                    activity.loadFilterOptions(content);
                    }
                    } catch (Exception ignored) {}
                    }
                    }

    static class LoadErrorListener implements Response.ErrorListener {
                final ProductsFilterActivity activity;

    LoadErrorListener(ProductsFilterActivity activity) {
            this.activity = activity;
                    }

    @Override
    public void onErrorResponse(VolleyError error) {
            // A network failure only hides the loading bar; the product list, the options and the
            // filter state are left as they were.
            activity.loadingBar.setVisibility(View.GONE);
            }

    }

    static class FilterResponseListener implements Response.Listener<JSONObject> {
                final ProductsFilterActivity activity;

    FilterResponseListener(ProductsFilterActivity activity) {
            this.activity = activity;
                    }

    @Override
    public void onResponse(JSONObject response) {
            // Unlike the initial load, this response updates the fragment found in the container
            // instead of creating a new one.
            activity.loadingBar.setVisibility(View.GONE);
            try {
                    JSONObject result = response.optJSONObject("result");
                    if (!result.optBoolean("error")) {
                    // Get products fragment
                    ProductListFragment fragment = (ProductListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container_products);
                    JSONObject content = response.optJSONObject("response");
                    fragment.setFilteredProducts(content.getJSONArray("products_pages"));
                    // Deserialize the filter options JSON
                    JSONObject jsonFilterOptions = content.optJSONObject("products_filters");
                    // Replaced with the filters echoed by the server, so later requests start from
                    // what the server applied. Unlike the initial load, the order spinner and the
                    // category and manufacturer lists are not rebuilt here. fromJson reads neither the
                    // section nor the ingredient lists, so the ones just sent are carried over.
                    SelectedFilters applied = SelectedFilters.fromJson(activity, jsonFilterOptions);
                    // Copies the section and the ingredient lists from the filters just sent,
                    // since fromJson fills only the fields it reads from the response.
                    applied.setSectionId(activity.selectedFilters.getSectionId());
                    applied.setIncludedIngredients(activity.selectedFilters.getIncludedIngredients());
                    applied.setExcludedIngredients(activity.selectedFilters.getExcludedIngredients());
                    activity.selectedFilters = applied;
                    // Load advanced filter options
                    if (activity.advancedFilters == null) {
                    activity.advancedFilters = new AdvancedFilterOptions();
                    }
                    AdvancedFilterOptions.applyResponse(activity.advancedFilters, jsonFilterOptions, activity.selectedFilters);
                    }
                    } catch (Exception ignored) {}
                    }
                    }
}
