package com.symerix.account.tickets;

import android.content.DialogInterface;

import com.symerix.R;

class TicketGeneratorActivity$2 implements DialogInterface.OnCancelListener {
    final TicketGeneratorActivity activity;

    TicketGeneratorActivity$2(TicketGeneratorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // Cancelling any progress dialog, including the one for the topic load, abandons the form.
        this.activity.finish();
        this.activity.overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
    }
}
