package com.symerix.catalog.filters;

import android.view.View;

import com.android.volley.Response;
import com.symerix.R;
import com.symerix.catalog.products.ProductListFragment;

import org.json.JSONObject;

class ProductsFilterActivity$5 implements Response.Listener<JSONObject> {
            final ProductsFilterActivity activity;

ProductsFilterActivity$5(ProductsFilterActivity activity) {
        this.activity = activity;
                }

@Override
public void onResponse(JSONObject response) {
        // Hidden before parsing, so the bar goes away even when the response is unusable.
        activity.loadingBar.setVisibility(View.GONE);
        try {
                JSONObject result = response.optJSONObject("result");
                // If the result object is missing or error is true, no list is created. Any
                // exception while parsing is swallowed, leaving the options hidden.
                if (!result.optBoolean("error")) {
                JSONObject content = response.optJSONObject("response");
                ProductListFragment fragment = ProductListFragment.newInstance(
                content.getJSONArray("products_pages"),
                activity.gridView ? 1 : 0,
                activity.filterType
                );
                activity.getSupportFragmentManager().beginTransaction().add(
                R.id.fragment_container_products,
                fragment).commit();
                // Show options
                activity.optionsLayout.setVisibility(View.VISIBLE);
                activity.loadFilterOptions(content);
                }
                } catch (Exception ignored) {}
                }
                }
