package com.symerix.catalog.filters;

import android.view.View;

import com.symerix.R;
import com.symerix.catalog.products.ProductListFragment;

class ProductsFilterActivity$2 implements View.OnClickListener {
            final ProductsFilterActivity activity;

ProductsFilterActivity$2(ProductsFilterActivity activity) {
        this.activity = activity;
                }

@Override
public void onClick(View view) {
                // Get products fragment
                ProductListFragment fragment = (ProductListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container_products);
                // Switches the fragment to the other mode; the icon then shows the mode a further
                // tap would select, matching onCreate.
                if (activity.gridView) {
                fragment.showList();
                activity.viewAsButton.setImageResource(R.drawable.categoria_cuadricula);
                } else {
                fragment.showGrid();
                activity.viewAsButton.setImageResource(R.drawable.categoria_listado);
                }
                // Flipped after the UI change and saved, so the next time this screen opens it
                // starts in the chosen mode.
                activity.gridView = !activity.gridView;
                // Save view as mode
                activity.userPreferences.setViewProductsAsGrid(activity.gridView);
                }

}
