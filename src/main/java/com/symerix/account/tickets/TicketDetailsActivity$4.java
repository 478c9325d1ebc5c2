package com.symerix.account.tickets;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.symerix.R;

/**
 * Shared by load and send. Any transport or HTTP failure closes the dialog and shows one generic
 * message, whatever the cause.
 */
class TicketDetailsActivity$4 implements Response.ErrorListener {
    final TicketDetailsActivity activity;

    TicketDetailsActivity$4(TicketDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        if(this.activity.progressDialog != null && this.activity.progressDialog.isShowing()) {
            this.activity.progressDialog.dismiss();
        }

        this.activity.showToast(this.activity.getString(R.string.comm_generic_error));
    }
}
