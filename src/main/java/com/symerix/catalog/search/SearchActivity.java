package com.symerix.catalog.search;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.symerix.BaseSymerixActivity;
import com.symerix.R;
import com.symerix.catalog.products.ProductListFragment;
import com.symerix.catalog.products.ProductSelectListener;
import com.symerix.prefs.AppPreferences;
import com.symerix.utils.font.TypefaceCache;
import com.symerix.utils.analytics.AnalyticsTracker;
import com.symerix.volley.HeaderJsonRequest;
import com.symerix.volley.VolleySingleton;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Search screen. Empty input shows the last-seen products, one character shows an empty list, and
 * two or more characters run a server search. compareMode and shopMode pick the subtitle and are
 * passed to the product list and to every analytics call.
 */
public class SearchActivity extends BaseSymerixActivity implements ProductSelectListener {

    EditText searchInput;
    ProgressBar searchProgress;
    TextView searchModeLabel;

    ProductListFragment productsFragment;
    /**
     * Last-seen result held as a one-page array. Null means loadLastSeen must fetch it again
     * instead of reusing it.
     */
    JSONArray lastSeenProducts;

    private boolean shopMode;
    private boolean compareMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        // Get a support ActionBar corresponding to this toolbar
        ActionBar ab = getSupportActionBar();

        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);

        ab.setTitle(getString(R.string.search_activity_title));

        AppPreferences prefs = new AppPreferences(this);

        // Compare mode wins over shop mode. SHOP_MODE is read only when COMPARE_MODE is false, so
        // shopMode stays false in compare mode even if that extra is set.
        this.compareMode = getIntent().getBooleanExtra("COMPARE_MODE", false);
        if (compareMode) {
            ab.setSubtitle(getString(R.string.comparator_search_title));
        } else {
            this.shopMode = getIntent().getBooleanExtra("SHOP_MODE", false);
            if (shopMode) {
                ab.setSubtitle(getString(R.string.shops_search_product_subtitle));
            } else {
                ab.setSubtitle(getString(R.string.search_activity_subtitle));
            }
        }
        
        //Add the product list fragment
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // The list starts empty. It is filled only through setProducts by the search and last-seen
        // listeners.
        productsFragment = ProductListFragment.newInstance(new JSONArray(), compareMode, shopMode);

        fragmentTransaction.add(R.id.search_products_fragment_container, productsFragment);
        fragmentTransaction.commit();

        searchInput = (EditText) findViewById(R.id.et_tab_search);
        searchInput.setTypeface(TypefaceCache.getTypeface("helvetica_neue_regular.otf", this), 0);

        // Every edit first cancels queued or running "ProductSearch" requests, so a late reply for
        // an older query cannot replace results for the current text. Only that tag is cancelled,
        // so a pending last-seen request keeps running.
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                //Cancel pending searches
                VolleySingleton.getInstance(SearchActivity.this).getRequestQueue().cancelAll("ProductSearch");

                // the user's changed search input
                if (s.length() == 0) {
                    searchModeLabel.setText(getString(R.string.tab_search_visited));
                    productsFragment.setProducts(new JSONArray());
                    loadLastSeen();
                } else {
                    searchModeLabel.setText(getString(R.string.tab_search));
                    // A single character clears the list without a request. For example "w" shows
                    // nothing and "wh" sends a search.
                    if(s.length() >= 2) {
                        searchProgress.setVisibility(View.VISIBLE);
                        searchProducts(s.toString());
                    }else{
                        searchProgress.setVisibility(View.GONE);
                        productsFragment.setProducts(new JSONArray());
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        searchProgress = (ProgressBar) findViewById(R.id.pb_searching);
        // Hidden until loadLastSeen or a search starts a request.
        searchProgress.setVisibility(View.GONE);
        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.layout_search_input);

        searchModeLabel = (TextView) findViewById(R.id.tv_search_mode);
        Typeface m_typeface = TypefaceCache.getTypeface("opensans_semibold.ttf", this);
        searchModeLabel.setTypeface(m_typeface, Typeface.NORMAL);

        // The screen opens with empty input, so it starts in the last-seen state with a matching
        // label.
        searchModeLabel.setText(getString(R.string.tab_search_visited));
        loadLastSeen();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Dropping the cache on every resume makes the next empty-input state fetch last-seen
        // products again, so products viewed in the meantime can appear.
        lastSeenProducts = null;
    }

    @Override
    public void onBackPressed() {
        // Leaving with text still typed is logged as a search with no product chosen (false and
        // ""). An analytics failure must not stop the activity from closing, so any exception is
        // ignored.
        try {
            if (this.searchInput.getText().toString().length() > 0) {
                AnalyticsTracker.getInstance(SearchActivity.this).logSearch(this.searchInput.getText().toString(), false, "", compareMode, this.shopMode);
            }
        } catch (Exception e) {
            //Nothing to do
        }

        finish();
        overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
    }

    /**
     * Prepare the Screen's standard options menu to be displayed.  This is
     * called right before the menu is shown, every time it is shown.  You can
     * use this method to efficiently enable/disable items or otherwise
     * dynamically modify the contents.

     * @param menu The options menu as last shown or first initialized by
     *             onCreateOptionsMenu().
     * @return You must return true for the menu to be displayed;
     *         if you return false it will not be shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Initialize the contents of the Activity's standard options menu.  You
     * should place your menu items in to <var>menu</var>.  For this
     * reason, onCreateOptionsMenu is only called the first time it is
     * shown.

     * @param menu The options menu in which you place your items.

     * @return You must return true for the menu to be displayed;
     *         if you return false it will not be shown.

     * @see #onPrepareOptionsMenu
     * @see #onOptionsItemSelected
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * This hook is called when a menu item is selected in an options menu, either the bottom view
     * or the overflow menu.  You can use this method to perform the appropriate specific actions
     * or to handle the process for one of the automatic handlers where possible.  Be sure to call
     * the super class so that proper handling can take place.

     * @param item The menu item that was selected.

     * @return boolean Return true to consume this click and prevent others from executing.
     * @see #onPrepareOptionsMenu(Menu)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up acts like back: it logs the pending search the same way and closes with the same
            // reverse animation.
            case android.R.id.home:
                try {
                    if (this.searchInput.getText().toString().length() > 0) {
                        AnalyticsTracker.getInstance(SearchActivity.this).logSearch(this.searchInput.getText().toString(), false, "", compareMode, this.shopMode);
                    }
                } catch (Exception e) {
                    //Nothing to do
                }

                finish();
                overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);

                break;
        }
        // Reached for every item, including home after finish(), so the caller always gets super's
        // result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onProductSelected(String productUrl) {
        // With text typed, a pick is logged as a search that led to productUrl. With empty input
        // the list holds last-seen products, so the pick is logged as a visit.
        try {
            if (this.searchInput.getText().toString().length() > 0) {
                AnalyticsTracker.getInstance(SearchActivity.this).logSearch(this.searchInput.getText().toString(), true, productUrl, compareMode, this.shopMode);
            }else{
                AnalyticsTracker.getInstance(SearchActivity.this).logProductVisited(productUrl, compareMode, this.shopMode);
            }
        } catch (Exception e) {
            //Nothing to do
        }
    }

    //Call Product Search
    private void searchProducts(String query) {

        //encode query
        String q;
        try {
            // The query is trimmed, then form-encoded, so "whey protein" becomes "whey+protein".
            // UTF-8 is supported on every Java platform. The fallback only turns spaces into "+"
            // and leaves other characters as they are.
            q = URLEncoder.encode(query.trim(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            q = query.trim().replace(" ", "+");
        }

        //show search progress
        searchProgress.setVisibility(View.VISIBLE);

        // q is already encoded, so it is appended without further escaping.
        String urlProductSearch = "https://api.shop.example/v1/wssearch/search?q=" + q;
        HashMap<String, String> params = new HashMap<String, String>();
        HeaderJsonRequest productSearchRequest = new HeaderJsonRequest(this, Request.Method.GET, urlProductSearch, params, null, productSearchListener, productSearchErrorListener);
        // This tag is what the text watcher cancels on the next edit.
        productSearchRequest.setTag("ProductSearch");

        VolleySingleton.getInstance(this).getRequestQueue().add(productSearchRequest);
    }

    private final Response.Listener<JSONObject> productSearchListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            // Hidden before parsing, so the spinner goes away even if the body cannot be parsed.
            searchProgress.setVisibility(View.GONE);

            try {
                // A missing "result" or "response" object, or a missing "product_pages" array,
                // throws here and is swallowed. When "error" is true nothing happens either. In
                // both cases the list keeps what it showed before.
                JSONObject jsResult = response.optJSONObject("result");
                boolean error = jsResult.optBoolean("error");
                if (!error) {
                    JSONObject jsPage = response.optJSONObject("response");
                    JSONArray products = jsPage.getJSONArray("product_pages");
                    productsFragment.setProducts(products);
                }
            } catch (Exception ex) {
                //nothing to do
            }
        }
    };

    //Error listener
    private final Response.ErrorListener productSearchErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            searchProgress.setVisibility(View.GONE);
        }
    };

    /**
     * Load the last seen products to show before the user searches
     */
    final void loadLastSeen(){
        // A cached result is shown at once, with no request.
        if(this.lastSeenProducts != null){
            productsFragment.setProducts(this.lastSeenProducts);
            searchProgress.setVisibility(View.GONE);
        }else {
            searchProgress.setVisibility(View.VISIBLE);
            HeaderJsonRequest lastSeenRequest = new HeaderJsonRequest(this, Request.Method.GET, "https://api.shop.example/v1/wssearch/lastseen", null, null, lastSeenListener, lastSeenErrorListener);
            // Its tag differs from "ProductSearch", so typing does not cancel this request.
            lastSeenRequest.setTag("ProductLastSeen");
            VolleySingleton.getInstance(this).getRequestQueue().add(lastSeenRequest);
        }
    }

    private final Response.Listener<JSONObject> lastSeenListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            searchProgress.setVisibility(View.GONE);

            try {
                JSONObject jsResult = response.optJSONObject("result");
                boolean error = jsResult.optBoolean("error");
                if (!error) {
                    JSONObject jsLastSeen = response.optJSONObject("response");
                    // The flat "products" array is wrapped as a single page,
                    // [{"page":1,"products":[...]}]. The fragment then gets a page array, as it
                    // does from "product_pages" in a search.
                    JSONArray pages = new JSONArray();

                    JSONObject jsPage = new JSONObject();

                    jsPage.put("page", 1);
                    jsPage.put("products", jsLastSeen.getJSONArray("products"));

                    pages.put(jsPage);
                    lastSeenProducts = pages;

                    // Shown only while the input is still empty, so typed search results stay.
                    if (searchInput.getText().length() == 0) {
                        productsFragment.setProducts(lastSeenProducts);
                    }
                }
            } catch (Exception ex) {
                //nothing to do
            }
        }
    };

    //Error listener
    private final Response.ErrorListener lastSeenErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            searchProgress.setVisibility(View.GONE);
        }
    };

}
