// Stand-in for Google Analytics' install referrer receiver
// (com.google.android.gms.analytics.CampaignTrackingReceiver): keeps the last referrer it was
// handed; nothing is sent anywhere.
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CampaignTrackingReceiver extends BroadcastReceiver {

    private static volatile String lastReferrer;

    @Override
    public void onReceive(Context context, Intent intent) {
        lastReferrer = intent != null ? intent.getStringExtra("referrer") : null;
    }

    /** The referrer of the last broadcast received, or null. */
    public static String getLastReferrer() {
        return lastReferrer;
    }
}
