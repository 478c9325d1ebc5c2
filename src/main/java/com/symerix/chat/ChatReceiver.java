/*
 * Broadcast receiver whose onReceive ignores every intent, so a broadcast changes nothing.
 */
package com.symerix.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ChatReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }

}
