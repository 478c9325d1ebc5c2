package com.symerix.account.tickets;

import com.android.volley.Response;
import com.symerix.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles the ticket load reply, which should hold "result" (error, description) and
 * "response.ticket".
 */
class TicketDetailsActivity$3 implements Response.Listener<JSONObject> {
    final TicketDetailsActivity activity;

    TicketDetailsActivity$3(TicketDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(JSONObject jsonObject) {
        // The dialog is dismissed before parsing, so it closes on every path.
        if(this.activity.progressDialog != null && this.activity.progressDialog.isShowing()) {
            this.activity.progressDialog.dismiss();
        }

        try {
            // If "result", "response" or "ticket" is missing, opt returns null and the next call
            // throws. The catch turns that into the unexpected-error toast.
            if(jsonObject.optJSONObject("result").optBoolean("error")) {
                this.activity.showToast(jsonObject.optJSONObject("result").optString("description"));
            } else {
                JSONObject ticket = jsonObject.optJSONObject("response").optJSONObject("ticket");
                // The ticket's "name" becomes the author shown on every original message.
                String staffName = ticket.optString("name");
                JSONArray ticketMessages = ticket.optJSONArray("messages");
                Ticket selectedTicket = Ticket.fromJson(ticket);
                this.activity.showTicket(selectedTicket, staffName, ticketMessages);
            }
        } catch (Exception e) {
            if(this.activity.progressDialog != null && this.activity.progressDialog.isShowing()) {
                this.activity.progressDialog.dismiss();
            }

            this.activity.showToast(this.activity.getString(R.string.comm_unexpected_error));
        }

    }
}
