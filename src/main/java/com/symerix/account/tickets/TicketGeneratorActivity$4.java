package com.symerix.account.tickets;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.symerix.R;

/**
 * Used for both the topic load and ticket creation, so the message cannot say which one failed.
 * The form stays open.
 */
class TicketGeneratorActivity$4 implements Response.ErrorListener {
    final TicketGeneratorActivity activity;

    TicketGeneratorActivity$4(TicketGeneratorActivity activity) {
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
