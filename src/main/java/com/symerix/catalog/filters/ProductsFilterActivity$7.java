package com.symerix.catalog.filters;

import android.view.View;

import com.android.volley.Response;
import com.symerix.R;
import com.symerix.catalog.filters.advanced.AdvancedFilterOptions;
import com.symerix.catalog.products.ProductListFragment;

import org.json.JSONObject;

class ProductsFilterActivity$7 implements Response.Listener<JSONObject> {
            final ProductsFilterActivity activity;

ProductsFilterActivity$7(ProductsFilterActivity activity) {
        this.activity = activity;
                }

@Override
public void onResponse(JSONObject response) {
        // Hidden before parsing, so the bar goes away even when the response is unusable.
        activity.loadingBar.setVisibility(View.GONE);
        try {
                JSONObject result = response.optJSONObject("result");
                // If the result object is missing or error is true, or parsing throws, the list
                // and selections stay as they were.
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
