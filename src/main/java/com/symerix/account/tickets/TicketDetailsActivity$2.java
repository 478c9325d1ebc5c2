package com.symerix.account.tickets;

import android.content.DialogInterface;

import com.symerix.R;

class TicketDetailsActivity$2 implements DialogInterface.OnCancelListener {
    final TicketDetailsActivity activity;

    TicketDetailsActivity$2(TicketDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // Cancelling the progress dialog leaves the screen. The request is still queued when this
        // runs.
        this.activity.finish();
        this.activity.overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
    }
}
