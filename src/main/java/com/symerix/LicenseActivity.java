/*
 * Shows the bundled licenses.html asset in a WebView without a title bar and reports each resume
 * as a screen view to the analytics tracker.
 */
package com.symerix;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;

import com.symerix.analytics.AnalyticsTracker;

public class LicenseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// requestWindowFeature must run before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_license);
		WebView webView = (WebView) findViewById(R.id.web_view);
		webView.loadUrl("file:///android_asset/licenses.html");
	}

	@Override
	protected void onResume() {
		super.onResume();
		AnalyticsTracker.trackScreenView(this, getLocalClassName());
	}

}
