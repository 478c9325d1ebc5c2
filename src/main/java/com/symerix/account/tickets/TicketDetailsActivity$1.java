package com.symerix.account.tickets;

import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

class TicketDetailsActivity$1 implements View.OnClickListener {
    final TicketDetailsActivity activity;

    TicketDetailsActivity$1(TicketDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Only non-empty input is sent. matches("") is true just for an empty string, so text made
        // only of spaces is still sent.
        if(!this.activity.messageInput.getText().toString().matches("")) {
            JSONObject body = new JSONObject();

            try {
                body.put("message", this.activity.messageInput.getText().toString());
                this.activity.sendMessage(body);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }
}
