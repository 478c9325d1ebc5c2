package com.symerix.catalog.filters;

import android.view.View;

class ProductsFilterActivity$1 implements View.OnClickListener {
            final ProductsFilterActivity activity;

ProductsFilterActivity$1(ProductsFilterActivity activity) {
        this.activity = activity;
                }

@Override
public void onClick(View view) {
        // Keeps the listing's own id, clears the rest and requests the products again.
        activity.applySelectedFilters();
        }

}
