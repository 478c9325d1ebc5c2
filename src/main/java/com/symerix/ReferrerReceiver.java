package com.symerix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.symerix.prefs.AppPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps a referral token from the install referrer, then always forwards the intent to
 * CampaignTrackingReceiver.
 */
public class ReferrerReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		final String referrer = intent.getStringExtra("referrer");
		Log.i("ShopApp Referrer", "Referrer query received: " + referrer);
		
		Map<String, String> parsedReferrer = parseReferrer(referrer);
		String utmSource = parsedReferrer.get("utm_source");
		String utmCampaign = parsedReferrer.get("utm_campaign");
		String utmContent = parsedReferrer.get("utm_content");
		
		// matches() must cover the whole string, so only the exact values "symerix" and
		// "referrer" pass. Any utm_content, even an empty one, is stored.
		if (utmSource != null && utmSource.matches("symerix") &&
				utmCampaign != null && utmCampaign.matches("referrer") &&
				utmContent != null) {
			// Save the referrer in preferences
			new AppPreferences(context).setTokenReferrer(utmContent);
			Log.i("ShopApp Referrer", "Installed with new referrer: " + utmContent);
		}
		
		// Call the original receiver
		CampaignTrackingReceiver realReceiver = new CampaignTrackingReceiver();
		// Runs for every referrer, whether or not it matched above.
		realReceiver.onReceive(context, intent);
	}
	
	// Helper to conveniently parse the referrer query string into a Map
	public static Map<String, String> parseReferrer(String referrer) {
		Map<String, String> tokens = new HashMap<String, String>();
		if (referrer == null) {
			return tokens;
		}

		for (String token : referrer.split("&")) {
			int splitLoc = token.indexOf("=");
			if (splitLoc < 0) {
				continue;
			}
			tokens.put(token.substring(0, splitLoc), token.substring(splitLoc + 1));
		}
		return tokens;
	}
	
}
