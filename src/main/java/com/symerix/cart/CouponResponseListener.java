/*
 * Handles the coupon reply. It restores the OK button, then either shows the server's error
 * description or marks the coupon applied, relabels OK and shows the success text. Replies that
 * arrive after the dialog is detached are ignored.
 */
package com.symerix.cart;

import android.view.View;

import com.android.volley.Response;
import com.symerix.R;

import org.json.JSONObject;

class CouponResponseListener implements Response.Listener<JSONObject> {

    final CouponDialogFragment fragment;

    CouponResponseListener(CouponDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResponse(JSONObject response) {
        if (!fragment.isAdded()) {
            return;
        }

        fragment.progressBar.setVisibility(View.GONE);
        fragment.okButton.setVisibility(View.VISIBLE);

        try {
            // A reply without a result object throws here and falls into the catch, which shows
            // the unexpected-error message.
            if (response.optJSONObject("result").optBoolean("error")) {
                fragment.showError(response.optJSONObject("result").optString("description"));
            } else {
                // Set before showSuccess so that a click during the 2 s delay dismisses instead of
                // resubmitting.
                fragment.couponApplied = true;
                fragment.okButton.setText(fragment.getString(R.string.accept));
                JSONObject data = response.optJSONObject("response");
                fragment.showSuccess(data.optString("text"));
            }
        } catch (Exception e) {
            fragment.progressBar.setVisibility(View.GONE);
            fragment.okButton.setVisibility(View.VISIBLE);
            fragment.showError(fragment.getString(R.string.comm_unexpected_error));
        }

    }
}
