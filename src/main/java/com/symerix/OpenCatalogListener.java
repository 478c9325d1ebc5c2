/*
 * Opens the catalog activity on click, passing an index of 0 in its extras bundle, and applies the
 * horizontal fade transition afterwards.
 */
package com.symerix;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.symerix.catalog.CatalogActivity;

/**
 * Listener that opens the catalog screen.
 */
class OpenCatalogListener implements View.OnClickListener {
    private final HomeFragment owner;

    OpenCatalogListener(HomeFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        // getActivity is used here and below without a null check, so the fragment must be
        // attached when the click arrives.
        Intent i = new Intent().setClass(owner.getActivity(), CatalogActivity.class);
        Bundle b = new Bundle();
        b.putInt("index", 0);
        i.putExtras(b);
        owner.startActivity(i);
        owner.getActivity().overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
    }

}
