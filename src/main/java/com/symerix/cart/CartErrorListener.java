package com.symerix.cart;

import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.symerix.R;

class CartErrorListener implements Response.ErrorListener {

    final CartFragment fragment;

    CartErrorListener(CartFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        // A short message tells the user the request failed. Hiding the spinner re-enables the row buttons.
        fragment.progressBar.setVisibility(View.GONE);
        fragment.showToast(fragment.context.getString(R.string.comm_generic_error));
    }
}
