/*
 * Shows one web page inside the app. onCreate reads a "title" and a "url" from the launching
 * Intent's extras, sets the action bar title, configures the WebView and then starts loading. The
 * progress bar appears when loading starts, and the WebView client hides it when the page finishes
 * or fails. Back and the toolbar's up button both close the screen; when it is the only activity
 * in its task, they first start MainActivity. The search menu item opens SearchActivity on top of
 * this screen.
 */
package com.symerix.staticweb;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.symerix.BaseSymerixActivity;
import com.symerix.MainActivity;
import com.symerix.R;
import com.symerix.catalog.search.SearchActivity;

public class StaticWebActivity extends BaseSymerixActivity {
    private WebView webView;
    /**
     * Address to load, taken from the "url" extra in onCreate; it stays null when the extra is
     * absent.
     */
    private String url;

    ProgressBar progressBar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_static_web);

        //Inicializamos el toolbar
        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        final ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);

        webView = (WebView)findViewById(R.id.webView_static);
        progressBar = (ProgressBar)findViewById(R.id.pb_webstatic_loading);

        Bundle b = getIntent().getExtras();
        if (b != null && b.containsKey("title")) {
            ab.setTitle(b.getString("title"));
        }

        if (b != null && b.containsKey("url")) {
            url = b.getString("url");
        }

        // The client must be installed before the first load so that onPageFinished and
        // onReceivedError hide the progress bar for that first load too.
        configureWebView();
        startLoading();

    }

    @Override
    public void onBackPressed() {
        // When this screen is the root of its task, finishing it alone would leave the app, so
        // MainActivity is started first to give the user a screen to land on.
        if (isTaskRoot()) {
            startActivity(new Intent().setClass(this, MainActivity.class));
        }
        finish();
        overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
    }

    private void configureWebView() {
        WebSettings settings = this.webView.getSettings();

        settings.setJavaScriptEnabled(true);
        settings.setDefaultFontSize(10);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.i("WEBVIEW", "Processing webview url click...");
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
                Log.i("WEBVIEW", "Finished loading URL: " +url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                progressBar.setVisibility(View.GONE);
                Log.e("WEBVIEW", "Error: " + description);
                Toast.makeText(StaticWebActivity.this, "Error: " + description, Toast.LENGTH_SHORT).show();
            }
        });
    }


    void startLoading() {
        progressBar.setVisibility(View.VISIBLE);
        webView.loadUrl(url);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Cart and chat entries are hidden each time the menu is prepared; returning true keeps
        // the menu displayed.
        menu.findItem(R.id.action_cart).setVisible(false);
        menu.findItem(R.id.action_chat).setVisible(false);

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // El ID del botón del layout es manejado aquí
        switch(item.getItemId()){
            // Up behaves the same as onBackPressed: it starts MainActivity when this is the task
            // root, then finishes with the reverse slide animation.
            case android.R.id.home:
                if(isTaskRoot())
                    startActivity(new Intent().setClass(this, MainActivity.class));

                finish();
                overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
                return true;
            case R.id.action_search:
                // Search opens on top without finishing this screen, so going back from search
                // returns here.
                Intent searchIntent = new Intent().setClass(this, SearchActivity.class);
                startActivity(searchIntent);
                overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
