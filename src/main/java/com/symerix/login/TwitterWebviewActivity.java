/*
 * Shows the Twitter authorization page in a WebView and returns its verifier. The first navigation
 * the page attempts is intercepted. Its oauth_verifier query parameter, null when absent, is added
 * to the launching intent, which is returned as RESULT_OK before the activity finishes.
 */
package com.symerix.login;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.symerix.R;

public class TwitterWebviewActivity extends Activity {
    Intent intent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.twitter_webview);
        intent = getIntent();
        Bundle b = intent.getExtras();
        // The caller must supply the authorization URL in the "URL" extra.
        String auth_url = (String) b.get("URL");
        WebView myWebView = (WebView) findViewById(R.id.webview_twitter);
        myWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                String oauth_verifier = uri.getQueryParameter("oauth_verifier");
                // Because the launching intent is reused, the caller gets its original extras back
                // along with the verifier.
                intent.putExtra("oauth_verifier", oauth_verifier);
                setResult(Activity.RESULT_OK, intent);
                finish();
                return true;
            }
        });

        myWebView.loadUrl(auth_url);
    }
}
