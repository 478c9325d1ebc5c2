package com.symerix.catalog.filters;

import android.content.Intent;
import android.view.View;

import com.symerix.R;

class ProductsFilterActivity$4 implements View.OnClickListener {
            final ProductsFilterActivity activity;

ProductsFilterActivity$4(ProductsFilterActivity activity) {
        this.activity = activity;
                }

@Override
public void onClick(View view) {
                    Intent intent = new Intent().setClass(activity, FiltersActivity.class);
                    intent.putExtra("filter_name", activity.filterName);
                    intent.putExtra("filter_type", activity.filterType);
                    intent.putExtra("selected_filters", activity.selectedFilters);
                    intent.putExtra("advanced_options", activity.advancedFilters);
                    intent.putExtra("initial_num_products", activity.initialNumProducts);
                    intent.putExtra("num_products", activity.numProducts);
                    intent.putExtra("filterCategories", activity.filterCategories);
                    intent.putExtra("filterManufacturers", activity.filterManufacturers);
                    // Request code 1 is what onActivityResult checks for. The selections and
                    // advanced options travel as Serializable extras, and the baseline and current
                    // counts go with them. The category and manufacturer lists are passed as built
                    // by the last initial load.
                    activity.startActivityForResult(intent, 1);
                    activity.overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
                }

}
