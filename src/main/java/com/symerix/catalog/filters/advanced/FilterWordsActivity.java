/*
 * Lets the user build one ingredient list for a product filter. It downloads every ingredient into
 * a ListView, narrows it as words are typed, and toggles each picked ingredient in the included or
 * excluded list of selectedFilters, chosen by filterType. Each toggle redraws the chosen rows and
 * posts the whole selectedFilters to the filter service; a successful reply replaces productPages
 * and advancedOptions. menuState links the request to the toolbar: while loading, OK is hidden and
 * the progress bar shows, and a processed reply shows OK. Back, up and OK all return to the
 * caller, with RESULT_CANCELED if no reply has yet set productPages.
 */
package com.symerix.catalog.filters.advanced;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.symerix.BaseSymerixActivity;
import com.symerix.R;
import com.symerix.catalog.Ingredient;
import com.symerix.catalog.filters.SelectedFilters;
import com.symerix.volley.HeaderJsonRequest;
import com.symerix.volley.VolleySingleton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Picks the ingredients the products must include (filter_type 0) or exclude (filter_type 1).
 * Typed words narrow the ingredient list; every pick re-queries products, and the pages,
 * selections and options go back to the caller as in FilterSelectionsActivity.
 */
public class FilterWordsActivity extends BaseSymerixActivity implements FilterItemListener {

    // Menu states, as in FilterSelectionsActivity
    private static final int MENU_EMPTY = 0;
    private static final int MENU_LOADING = 1;
    private static final int MENU_PROCESSED = 2;

    /**
     * Read by onPrepareOptionsMenu, so changes made after the menu exists are followed by
     * invalidateOptionsMenu to redraw the OK item and the progress bar.
     */
    int menuState;
    /**
     * Every ingredient the server sent, rebuilt on each ingredients reply; the adapter shows a
     * word-filtered view of it.
     */
    ArrayList<Ingredient> ingredients;
    ArrayAdapter<Ingredient> adapter;
    /**
     * Replaced through AdvancedFilterOptions.applyResponse on each successful product reply and
     * handed back to the caller.
     */
    AdvancedFilterOptions advancedOptions;
    /**
     * The object each pick edits; its toJson form is the body of every product request.
     */
    SelectedFilters selectedFilters;
    /**
     * Null until a successful reply or restored state sets it; returnResult uses null to answer
     * RESULT_CANCELED.
     */
    JSONArray productPages;
    /**
     * Title and row container that showChosenIngredients clears and refills after each pick.
     */
    private SectionHolder chosenSection;
    private EditText wordsInput;
    private ListView listView;
    private ProgressBar progressBar;
    /**
     * 0 edits the included list and any other value the excluded list; it stays 0 when the extras
     * are incomplete.
     */
    private int filterType;

    private final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject result) {
            // Same handling as FilterSelectionsActivity: OK shows on any response, pages and
            // options change only when error is false.
            menuState = MENU_PROCESSED;
            ActivityCompat.invalidateOptionsMenu(FilterWordsActivity.this);
            try {
                // A reply without a result object throws here, and the catch below hides OK again.
                if (!result.optJSONObject("result").optBoolean("error")) {
                    JSONObject response = result.optJSONObject("response");
                    JSONArray pages = response.optJSONArray("products_pages");
                    // getJSONObject throws when products_filters is absent; productPages is
                    // assigned last, so a throw before it keeps the previous pages.
                    JSONObject productFilters = response.getJSONObject("products_filters");
                    advancedOptions = AdvancedFilterOptions.applyResponse(advancedOptions, productFilters, selectedFilters);
                    productPages = pages;
                }
            } catch (Exception e) {
                // Pages from an earlier successful reply are kept, so returnResult can still
                // answer RESULT_OK with them.
                menuState = MENU_EMPTY;
                ActivityCompat.invalidateOptionsMenu(FilterWordsActivity.this);
            }
        }
    };

    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            // A failed request only hides OK; earlier pages and options stay for returnResult.
            menuState = MENU_EMPTY;
            ActivityCompat.invalidateOptionsMenu(FilterWordsActivity.this);
        }
    };

    /**
     * Fills the ingredient list once; entries that are not objects are skipped.
     */
    private final Response.Listener<JSONObject> ingredientsListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject result) {
            // Hidden whether or not the reply carries an error, so the bar never stays up after
            // the download ends.
            progressBar.setVisibility(View.INVISIBLE);
            try {
                if (!result.optJSONObject("result").optBoolean("error")) {
                    JSONArray jsonIngredients = result.optJSONArray("response");
                    // A new list replaces the old one. Entries that fail Ingredient.fromJson are
                    // printed and skipped, so a reply of 10 entries with one non-object gives 9
                    // rows.
                    ingredients = new ArrayList<>();
                    for (int i = 0; i < jsonIngredients.length(); i++) {
                        try {
                            ingredients.add(Ingredient.fromJson(jsonIngredients.getJSONObject(i)));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // ArrayAdapter binds and filters through Ingredient.toString, the name.
                    adapter = new ArrayAdapter<>(FilterWordsActivity.this, android.R.layout.simple_list_item_1, ingredients);
                    // Once set, the adapter is non-null and the TextWatcher starts filtering
                    // through it.
                    listView.setAdapter(adapter);
                    // Words typed before the list arrived apply at once.
                    adapter.getFilter().filter(wordsInput.getText());
                }
            } catch (Exception e) {
            }
        }
    };

    private final Response.ErrorListener ingredientsErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            // Only the spinner changes on failure; the list stays empty and typing does nothing
            // since the adapter is still null.
            progressBar.setVisibility(View.INVISIBLE);
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter_words);

        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // Starts with OK hidden until a product reply arrives.
        menuState = MENU_EMPTY;

        chosenSection = new SectionHolder();
        chosenSection.titleView = (TextView) findViewById(R.id.tv_filter_words_section_title);
        chosenSection.containerLayout = (LinearLayout) findViewById(R.id.layout_filter_words_chosen);

        listView = (ListView) findViewById(R.id.lv_filter_words);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The adapter is asked, since typed words change which ingredient sits at a position.
                onIngredientChosen(adapter.getItem(position));
            }
        });

        wordsInput = (EditText) findViewById(R.id.et_filter_words);
        wordsInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // The adapter is null until the ingredient list arrives; text typed before then is
                // applied in ingredientsListener.
                if (adapter != null) {
                    adapter.getFilter().filter(s);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        progressBar = (ProgressBar) findViewById(R.id.pb_filter_words);
        // Hidden here and shown by fetchIngredients or by onPrepareOptionsMenu in MENU_LOADING.
        progressBar.setVisibility(View.INVISIBLE);

        // Extras are read only when all four keys are present; a recreated screen then takes back its own state.
        {
            Bundle extras = getIntent().getExtras();
            if (extras != null
                    && extras.containsKey("selected_filters")
                    && extras.containsKey("filter_name")
                    && extras.containsKey("advanced_options")
                    && extras.containsKey("filter_type")) {
                selectedFilters = (SelectedFilters) extras.getSerializable("selected_filters");
                advancedOptions = (AdvancedFilterOptions) extras.getSerializable("advanced_options");
                // Upper-cased with the device locale, so "Gluten" shows as "GLUTEN".
                actionBar.setTitle(extras.getString("filter_name").toUpperCase(Locale.getDefault()));
                actionBar.setSubtitle(getString(R.string.adv_filter_subtitle));
                filterType = extras.getInt("filter_type");
            }

            // Saved state overrides the selections and options from the extras; filterType and the
            // titles still come from the extras, since they are not saved.
            if (savedInstanceState != null && savedInstanceState.containsKey("selected_filters")) {
                selectedFilters = (SelectedFilters) savedInstanceState.getSerializable("selected_filters");
                advancedOptions = (AdvancedFilterOptions) savedInstanceState.getSerializable("advanced_options");
                String pages = savedInstanceState.getString("product_pages");
                if (pages != null) {
                    try {
                        productPages = new JSONArray(pages);
                    } catch (JSONException e) {
                        productPages = null;
                    }
                }
                // A request in flight when the screen was destroyed ended with it, so it is sent
                // again rather than restoring MENU_LOADING with nothing left to end it.
                if (savedInstanceState.getInt("menu_state") == MENU_LOADING) {
                    fetchProducts();
                } else {
                    menuState = savedInstanceState.getInt("menu_state");
                }
            }

            ((TextView) findViewById(R.id.tv_filter_words_title)).setText(filterType == 0
                    ? getString(R.string.adv_filter_ing_included_title) : getString(R.string.adv_filter_ing_excluded_title));
            // Handles a null selectedFilters by showing the empty title.
            showChosenIngredients();
            // The ingredient list is not saved in state, so each creation downloads it again.
            fetchIngredients();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only with selectedFilters, which matches the key onCreate checks before restoring.
        if (selectedFilters != null) {
            outState.putSerializable("selected_filters", selectedFilters);
            outState.putSerializable("advanced_options", advancedOptions);
            outState.putInt("menu_state", menuState);
            if (productPages != null) {
                // Stored as JSON text and parsed back into a JSONArray in onCreate.
                outState.putString("product_pages", productPages.toString());
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        // onPrepareOptionsMenu looks up action_ok and action_cart, so this menu has to contain
        // both.
        getMenuInflater().inflate(R.menu.ok_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // Up and OK both go through returnResult, the same as back.
            case android.R.id.home:
            case R.id.action_ok:
                returnResult();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called; returnResult sets the result and finishes.
        returnResult();
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The cart action is hidden on this screen.
        menu.findItem(R.id.action_cart).setVisible(false);

        switch (menuState) {
            case MENU_EMPTY:
                menu.findItem(R.id.action_ok).setVisible(false);
                // The progress bar is shared with the ingredient download, so each menu redraw
                // also sets its visibility.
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

    /**
     * A pick adds the ingredient to this screen's list (included or excluded); picking one already
     * there takes it out. Products are then requested again.
     */
    @Override
    public void onIngredientChosen(Ingredient ingredient) {
        // On the first pick the list is null; the new list is stored in selectedFilters so later
        // picks find it.
        ArrayList<Ingredient> chosen = getChosenIngredients();
        if (chosen == null) {
            chosen = new ArrayList<>();
            if (filterType == 0) {
                selectedFilters.setIncludedIngredients(chosen);
            } else {
                selectedFilters.setExcludedIngredients(chosen);
            }
        }
        boolean alreadyChosen = false;
        // Compared by id, not by reference, since list rows and chosen rows can be different
        // objects: picking id "12" adds it, picking "12" again removes it.
        for (int i = 0; i < chosen.size(); i++) {
            if (chosen.get(i).getId().equals(ingredient.getId())) {
                alreadyChosen = true;
                break;
            }
        }
        if (!alreadyChosen) {
            chosen.add(ingredient);
        } else if (filterType == 0) {
            selectedFilters.removeIncludedIngredient(ingredient.getId());
        } else {
            selectedFilters.removeExcludedIngredient(ingredient.getId());
        }
        showChosenIngredients();
        // Every toggle sends a request; fetchProducts cancels the older one first.
        fetchProducts();
    }

    /**
     * The list this screen edits: filter_type 0 the included ingredients, 1 the excluded ones.
     */
    private ArrayList<Ingredient> getChosenIngredients() {
        // Needs a non-null selectedFilters; onIngredientChosen calls it without a check.
        return filterType == 0 ? selectedFilters.getIncludedIngredients() : selectedFilters.getExcludedIngredients();
    }

    /**
     * Redraws the chosen section: one row per chosen ingredient, and a tap on a row takes it out.
     */
    void showChosenIngredients() {
        // Cleared first so a redraw does not add rows twice.
        chosenSection.containerLayout.removeAllViews();
        ArrayList<Ingredient> chosen = selectedFilters != null ? getChosenIngredients() : null;
        if (chosen == null || chosen.size() == 0) {
            chosenSection.titleView.setText(getString(R.string.filter_words_none));
            return;
        }
        chosenSection.titleView.setText(getString(R.string.filter_words_chosen));
        LayoutInflater inflater = getLayoutInflater();
        for (final Ingredient ingredient : chosen) {
            // Inflated unattached because addView below adds the row.
            View row = inflater.inflate(R.layout.row_ingredient, chosenSection.containerLayout, false);
            ((TextView) row.findViewById(R.id.tv_row_ingredient)).setText(ingredient.getName());
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on a chosen row goes through the same toggle, which finds the id and
                    // removes it.
                    onIngredientChosen(ingredient);
                }
            });
            chosenSection.containerLayout.addView(row);
        }
    }

    private void fetchIngredients() {
        progressBar.setVisibility(View.VISIBLE);
        // GET with an empty header map and no body; the reply goes to ingredientsListener.
        HeaderJsonRequest request = new HeaderJsonRequest(this, Request.Method.GET,
                "https://api.shop.example/v1/wscatalog/ingredients", new HashMap<String, String>(), null,
                ingredientsListener, ingredientsErrorListener);
        VolleySingleton.getInstance(this).getRequestQueue().add(request);
    }

    final void fetchProducts() {
        // Hides OK and shows the progress bar until a listener sets another state.
        menuState = MENU_LOADING;
        ActivityCompat.invalidateOptionsMenu(this);

        // Only the latest pick's response is delivered.
        VolleySingleton.getInstance(this).getRequestQueue().cancelAll("ProductFilterWords");
        JSONObject requestBody;
        try {
            requestBody = selectedFilters.toJson();
        } catch (JSONException e) {
            // A body that cannot be built closes the screen with RESULT_CANCELED, so the caller
            // keeps its previous filters.
            menuState = MENU_EMPTY;
            setResult(RESULT_CANCELED, new Intent());
            finish();
            overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
            return;
        }
        HeaderJsonRequest request = new HeaderJsonRequest(this, Request.Method.POST,
                "https://api.shop.example/v1/wsfilter/filter", null, requestBody, responseListener, errorListener);
        // The tag matches the cancelAll above, which is what drops the older request.
        request.setTag("ProductFilterWords");
        VolleySingleton.getInstance(this).getRequestQueue().add(request);
    }

    /**
     * RESULT_OK only once a successful response has set productPages, as in
     * FilterSelectionsActivity.
     */
    private void returnResult() {
        Intent returnIntent = new Intent();
        // selectedFilters is null when the extras were incomplete, so that case also returns
        // RESULT_CANCELED.
        if (productPages != null && selectedFilters != null) {
            returnIntent.putExtra("product_pages", productPages.toString());
            returnIntent.putExtra("selected_filters", selectedFilters);
            returnIntent.putExtra("advanced_options", advancedOptions);
            setResult(RESULT_OK, returnIntent);
        } else {
            setResult(RESULT_CANCELED, returnIntent);
        }
        finish();
        // The reverse of the horizontal fade the screens use when opening.
        overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
    }
}
