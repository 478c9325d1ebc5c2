/*
 * Receives deeplink outcomes: target screen, referrer token, referrals request or failure.
 */
package com.symerix;

import android.content.Intent;

public interface DeeplinkCallback {
    void onIntent(Intent mainIntent);
    void onReferrer(String referrer);
    void onError();
    void onReferrals();
}
