/*
 * Runs the card payment in a WebView. onCreate reads the post URL, the form data and two result
 * URLs from the intent, configures the WebView, installs the client and then posts the data. The
 * client checks each navigation for the OK or KO result URL and moves to the matching finished
 * screen, closing this one; any other page loads normally. setupWebView must run before
 * submitPayment so the client is in place for the first load.
 */
package com.symerix.cart.checkout;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.symerix.BaseSymerixActivity;
import com.symerix.R;

import org.apache.http.util.EncodingUtils;

public class SermepaActivity extends BaseSymerixActivity {

    WebView webView;
    String postData;
    String postUrl;
    String responseOkUrl;
    String responseKoUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sermepa);
        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        // Extras are read from the intent on every create, including after a recreate.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // All four keys must be present; if any is missing, none is read and all four fields
            // stay null.
            if (extras.containsKey("post_data") && extras.containsKey("post_url")
                    && extras.containsKey("response_url_ok") && extras.containsKey("response_url_ko")) {
                //get values from the intent and initiate the call
                postUrl = extras.getString("post_url");
                postData = extras.getString("post_data");
                responseOkUrl = extras.getString("response_url_ok");
                responseKoUrl = extras.getString("response_url_ko");
            }
        }

        ActionBar bar = getSupportActionBar();
        // Assumes setSupportActionBar above has made an action bar available.
        bar.setTitle(getString(R.string.purchase_title));
        bar.setSubtitle(getString(R.string.purchase_sermepa_title));

        webView = (WebView)findViewById(R.id.webView_sermepa);
        WebSettings webSettings = webView.getSettings();
        // JavaScript is on for the payment page; pinch zoom works, but the on-screen zoom buttons
        // are hidden.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);

        setupWebView();
        submitPayment();
    }

    void setupWebView(){
        webView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url){
                // Matched by substring. Only the OK and KO URLs are intercepted; any other
                // URL is loaded by the WebView itself.
                if(url.contains(responseOkUrl)){
                    // Returning true keeps the WebView from loading the result page, and finishing
                    // this activity keeps back from returning to the payment page.
                    Intent intent = new Intent().setClass(SermepaActivity.this,FinishedOKActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
                    finish();
                    return true;
                }
                if(url.contains(responseKoUrl)){
                    Intent intent = new Intent().setClass(SermepaActivity.this,FinishedErrorActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
                    finish();
                    return true;
                }
                return false;
            }
            public void onPageFinished(WebView view, String url) {
                Log.i("WEBVIEW","Finished loading URL: " +url);
            }
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The WebView is hidden and a toast is shown, but the activity stays open.
                webView.setVisibility(View.GONE);
                Log.e("WEBVIEW", "Error: " + description);
                //TODO: cambiar a strings
                Toast.makeText(SermepaActivity.this, "Error: " + description,  Toast.LENGTH_SHORT).show();
            }
        });
    }

    void submitPayment(){
        byte[] postDataBytes = EncodingUtils.getBytes(postData, "BASE64");
        // Sends the bytes as the body of a POST request to postUrl.
        webView.postUrl(postUrl, postDataBytes);
        // CookieManager is process-wide, so this setting applies to every WebView in the app.
        CookieManager.getInstance().setAcceptCookie(true);
    }
}
