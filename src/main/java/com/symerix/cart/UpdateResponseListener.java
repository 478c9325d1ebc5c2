/*
 * Handles the reply to a quantity change. On success it notifies the host's CartChangeListener, if
 * there is one, and reloads the whole cart. Otherwise it toasts the server's description, or a
 * generic error if the reply cannot be read.
 */
package com.symerix.cart;

import android.view.View;

import com.android.volley.Response;
import com.symerix.R;

import org.json.JSONObject;

class UpdateResponseListener implements Response.Listener<JSONObject> {

    final CartFragment fragment;

    UpdateResponseListener(CartFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResponse(JSONObject response) {

        // Hidden first. On success loadCart shows it again at once, so the row buttons stay
        // blocked until the refreshed cart arrives.
        fragment.progressBar.setVisibility(View.GONE);

        try {

            if (response.optJSONObject("result").optBoolean("error")) {
                fragment.showToast(response.optJSONObject("result").optString("description"));
            } else {
                if (fragment.cartChangeListener != null) {
                    fragment.cartChangeListener.onCartChanged();
                }
                fragment.loadCart();
            }

        } catch (Exception e) {
            fragment.showToast(fragment.getString(R.string.comm_generic_error));
        }

    }
}
