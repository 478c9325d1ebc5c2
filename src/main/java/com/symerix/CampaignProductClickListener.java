/*
 * Opens the product screen for one entry of the owner fragment's campaign list: onClick looks up
 * the product at the stored position in the fragment's home data and starts the product activity,
 * then applies a horizontal fade transition.
 */
package com.symerix;

import android.content.Intent;
import android.view.View;

import com.symerix.catalog.products.Product;
import com.symerix.catalog.products.product.ProductActivity;

/**
 * Listener for campaign product click event.
 */
class CampaignProductClickListener implements View.OnClickListener {
    private final HomeFragment owner;
    private final int position;

    CampaignProductClickListener(HomeFragment owner, int position) {
        this.owner = owner;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        // open activity
        Intent i = new Intent().setClass(owner.getActivity(), ProductActivity.class);
        i.putExtra("id_product", ((Product) owner.homeData.getCampaignProducts().get(position)).getId());
        i.putExtra("list_source", "Main Window Campaign List");
        // Position is stored zero-based but sent one-based, so the first item in the list reports
        // 1.
        i.putExtra("list_position", position + 1);
        owner.startActivity(i);
        owner.getActivity().overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
    }
}
