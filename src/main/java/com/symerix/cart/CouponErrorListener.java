/*
 * On a failed coupon request, restores the OK button and shows a generic error in the dialog. It
 * does nothing if the dialog is no longer attached.
 */
package com.symerix.cart;

import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.symerix.R;

class CouponErrorListener implements Response.ErrorListener {

    final CouponDialogFragment fragment;

    CouponErrorListener(CouponDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        // A detached fragment cannot resolve strings or touch its views, so late failures are
        // dropped.
        if (!fragment.isAdded()) {
            return;
        }
        fragment.progressBar.setVisibility(View.GONE);
        fragment.okButton.setVisibility(View.VISIBLE);
        fragment.showError(fragment.getString(R.string.comm_generic_error));
    }
}
