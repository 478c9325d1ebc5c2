package com.symerix.account.tickets;

import android.widget.Toast;

import com.android.volley.Response;
import com.symerix.R;
import com.symerix.utils.analytics.AnalyticsTracker;

import org.json.JSONObject;

/**
 * Handles the create reply. Success shows a toast and closes the form. An error reported by the
 * server shows its description and keeps the form open.
 */
class TicketGeneratorActivity$5 implements Response.Listener<JSONObject> {
    final TicketGeneratorActivity activity;

    TicketGeneratorActivity$5(TicketGeneratorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(JSONObject jsonObject) {
        if(this.activity.progressDialog != null && this.activity.progressDialog.isShowing()) {
            this.activity.progressDialog.dismiss();
        }

        try {
            if(!jsonObject.optJSONObject("result").optBoolean("error")) {
                // Analytics runs in its own try, so a tracking failure cannot block the success
                // toast or the finish.
                try {
                    // The topic id is read from the spinner when the reply arrives, not from the
                    // request body.
                    String msg = ((Topic)this.activity.topicSpinner.getSelectedItem()).getId();
                    AnalyticsTracker.getInstance(this.activity).logCreateTicket(true, msg);
                } catch (Exception e) {
                    ;
                }

                Toast.makeText(this.activity, this.activity.getString(R.string.ticket_generated), Toast.LENGTH_LONG).show();
                this.activity.finish();
                this.activity.overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
                // Returning here leaves the failure log below to the server-error path only.
                return;
            }

            this.activity.showToast(jsonObject.optJSONObject("result").optString("description"));
        } catch (Exception e) {
            if(this.activity.progressDialog != null && this.activity.progressDialog.isShowing()) {
                this.activity.progressDialog.dismiss();
            }

            this.activity.showToast(this.activity.getString(R.string.comm_unexpected_error));
            return;
        }

        // Reached only when the server reported an error. An exception during parsing returns
        // earlier, so it is not logged as a failure.
        try {
            AnalyticsTracker.getInstance(this.activity).logCreateTicket(false, "");
        } catch (Exception e) {
            ;
        }

    }
}
