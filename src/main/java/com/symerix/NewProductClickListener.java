/*
 * Starts the product screen for the item at a stored position in the owner fragment's new-products
 * list, with a source label and a one-based position as extras.
 */
package com.symerix;

import android.content.Intent;
import android.view.View;

import com.symerix.catalog.products.Product;
import com.symerix.catalog.products.product.ProductActivity;

/**
 * Listener for new product click event.
 */
class NewProductClickListener implements View.OnClickListener {
    private final HomeFragment owner;
    private final int position;

    NewProductClickListener(HomeFragment owner, int position) {
        this.owner = owner;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        // open activity
        Intent i = new Intent().setClass(owner.getActivity(), ProductActivity.class);
        // The list element is cast to Product to read its id, so the position must be within the
        // list's bounds when the click arrives.
        i.putExtra("id_product", ((Product) owner.homeData.getNewProducts().get(position)).getId());
        i.putExtra("list_source", "Main Window New List");
        i.putExtra("list_position", position + 1);
        owner.startActivity(i);
        owner.getActivity().overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
    }
}
