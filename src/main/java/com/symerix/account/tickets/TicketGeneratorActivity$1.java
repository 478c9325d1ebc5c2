package com.symerix.account.tickets;

import android.view.View;

class TicketGeneratorActivity$1 implements View.OnClickListener {
    final TicketGeneratorActivity activity;

    TicketGeneratorActivity$1(TicketGeneratorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // All checks live in submitTicket; the click only hands off to it.
        this.activity.submitTicket();
    }
}
