package com.symerix.catalog.filters;

import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;

class ProductsFilterActivity$6 implements Response.ErrorListener {
            final ProductsFilterActivity activity;

ProductsFilterActivity$6(ProductsFilterActivity activity) {
        this.activity = activity;
                }

@Override
public void onErrorResponse(VolleyError error) {
        // The current list, selections and options stay unchanged; only loading feedback ends.
        activity.loadingBar.setVisibility(View.GONE);
        }

}
