package com.symerix.catalog.filters;

import android.view.View;
import android.widget.AdapterView;

class ProductsFilterActivity$3 implements AdapterView.OnItemSelectedListener {
            final ProductsFilterActivity activity;

ProductsFilterActivity$3(ProductsFilterActivity activity) {
        this.activity = activity;
                }

@Override
public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                OrderOption order = (OrderOption) activity.orderSpinner.getSelectedItem();
                // Skips while no filters are loaded, and when the selection equals the current
                // order. This way, setting the spinner from the server's order does not send a
                // duplicate request.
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
