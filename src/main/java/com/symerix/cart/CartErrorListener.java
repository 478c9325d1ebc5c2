package com.symerix.cart;

import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;

class CartErrorListener implements Response.ErrorListener {

    final CartFragment fragment;

    CartErrorListener(CartFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        // Nothing is shown to the user. Hiding the spinner re-enables the row buttons.
        fragment.progressBar.setVisibility(View.GONE);
    }
}
