package com.symerix.catalog.filters;

import android.view.View;

import com.android.volley.ab;
import com.android.volley.v;

class ProductsFilterActivity$6 implements v {
            final ProductsFilterActivity activity;

ProductsFilterActivity$6(ProductsFilterActivity activity) {
        this.activity = activity;
                }

@Override
public void a(ab error) {
        // The current list, selections and options stay unchanged; only loading feedback ends.
        activity.loadingBar.setVisibility(View.GONE);
        }

}
