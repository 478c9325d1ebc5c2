package com.symerix.account.tickets;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import com.android.volley.Response;
import com.symerix.R;

import org.json.JSONObject;

/**
 * Handles the reply to sendMessage. On success the server's "ticket_info" becomes one new row,
 * tagged 0 like an original message.
 */
class TicketDetailsActivity$5 implements Response.Listener<JSONObject> {
    final TicketDetailsActivity activity;

    TicketDetailsActivity$5(TicketDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(JSONObject jsonObject) {
        if(this.activity.progressDialog != null && this.activity.progressDialog.isShowing()) {
            this.activity.progressDialog.dismiss();
        }

        try {
            if(jsonObject.optJSONObject("result").optBoolean("error")) {
                this.activity.showToast(jsonObject.optJSONObject("result").optString("description"));
            } else {
                JSONObject ticket = jsonObject.optJSONObject("response").optJSONObject("ticket_info");
                TicketMessage message = new TicketMessage(ticket.optString("name"), ticket.optString("text"), ticket.optString("date"), 0);
                // Appends to the list the adapter already holds. This needs showTicket to have run
                // first; otherwise messages is null and the catch shows the unexpected-error
                // toast.
                this.activity.messages.add(message);
                this.activity.messageAdapter.notifyDataSetChanged();
                // Input is cleared only on success, so a failed send keeps the typed text.
                this.activity.messageInput.setText("");
                InputMethodManager inputManager = (InputMethodManager)this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(this.activity.messageInput.getWindowToken(), 0);
                // Jumps to the newly added last row.
                this.activity.messageList.setSelection(this.activity.messageAdapter.getCount() - 1);
            }
        } catch (Exception e) {
            if(this.activity.progressDialog != null && this.activity.progressDialog.isShowing()) {
                this.activity.progressDialog.dismiss();
            }

            this.activity.showToast(this.activity.getString(R.string.comm_unexpected_error));
        }

    }
}
