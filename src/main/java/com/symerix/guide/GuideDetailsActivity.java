/*
 * Displays one help page in a WebView and lets the user switch pages through a spinner. onCreate
 * reads the list of GuideItem entries and the start index from the extras, and finishes at once
 * when no list arrives. Only after that does it run initWebView and then setupSpinner, in that
 * order, because a spinner selection calls loadGuide, which needs the configured WebView. Pages
 * are loaded only through the spinner's selection listener. loadGuide shows the progress bar, and
 * the WebView client hides it when a load ends or fails.
 */
package com.symerix.guide;

import android.content.Intent;
import android.net.Uri;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.symerix.BaseSymerixActivity;
import com.symerix.R;

import java.util.ArrayList;

public class GuideDetailsActivity extends BaseSymerixActivity {


    private WebView webView;
    ProgressBar progressBar;

    private ArrayList<GuideItem> guideItems;
    private int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide_details);

        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle(getString(R.string.guide_title));

        webView = (WebView) findViewById(R.id.webView_guide);
        progressBar = (ProgressBar) findViewById(R.id.pb_guide);

        Bundle extras = getIntent().getExtras();

        if (extras != null && extras.containsKey("options")){
            try{
                // A cast or read failure finishes the activity; guideItems then stays null, and
                // the check below returns before any view setup.
                guideItems = (ArrayList<GuideItem>)  extras.getSerializable("options");
                position = extras.getInt("pos");
            }catch (Exception e){
                finish();
                e.printStackTrace();
            }
        }

        // Reads the start index whenever "pos" is present, separately from the "options" block;
        // without it position stays 0.
        if (extras != null && extras.containsKey("pos")){

            try {
                position = extras.getInt("pos");
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        // Without a list there is nothing to show, so neither the WebView nor the spinner is set
        // up.
        if (guideItems == null){
            finish();
            return;
        }

        initWebView();
        setupSpinner();

    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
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

        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Initialize web view
     */
    private void initWebView(){

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultFontSize(10);
        // allow pinch to zooom
        webSettings.setBuiltInZoomControls(true);
        // disable the default zoom controls on the page
        webSettings.setDisplayZoomControls(false);

        webView.setWebViewClient(new WebViewClient() {
            /**
             * @param  view The WebView that is initiating the callback.
             * @param  url The url to be loaded.
             * @return True if the host application wants to leave the current WebView and handle the url itself, otherwise return false.
             */
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.i("WEBVIEW", "Processing webview url click...");
                // A tel: link hands the number to the dialer through ACTION_DIAL and reloads the
                // current page; any other link loads in this same WebView. Returning true tells
                // the WebView not to handle the URL itself.
                if (url.startsWith("tel:")) {//Handle telephone call
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri
                            .parse(url));
                    startActivity(intent);
                    view.reload();
                } else {//Load new URL
                    view.loadUrl(url);
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Hides the progress bar shown by loadGuide once the page has finished loading.
                progressBar.setVisibility(View.GONE);
                Log.i("WEBVIEW", "Finished loading URL: " + url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Hides the progress bar and shows the error description in a short toast, so the
                // user is not left waiting on a failed load.
                progressBar.setVisibility(View.GONE);
                Log.e("WEBVIEW", "Error: " + description);
                Toast.makeText(GuideDetailsActivity.this, "Error: " + description, Toast.LENGTH_SHORT).show();
            }
        });

    }

    void setupSpinner(){
        Spinner spinner = (Spinner) findViewById(R.id.spinner_shop_guide);
        // Spinner rows show each GuideItem's title in the same order as the guide list, so a
        // spinner index equals a list index.
        ArrayAdapter<GuideItem> adapter = new ArrayAdapter<GuideItem>(
                GuideDetailsActivity.this,
                R.layout.spinnerrow_pink,R.id.tv_spinner,guideItems);
        adapter.setDropDownViewResource(R.layout.spinnerrow_drop_black);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                loadGuide(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // The spinner reports its initial selection at index 0 through onItemSelected, which loads
        // the first page. Only a nonzero start index needs setSelection; for example, pos 4
        // selects and loads the fifth page.
        if (position != 0 ){
            spinner.setSelection(position);
        }
    }

    /**
     * Called from the spinner listener with a valid index into guideItems; it shows the progress
     * bar before the load starts.
     */
    void loadGuide(int position){
        progressBar.setVisibility(View.VISIBLE);
        webView.loadUrl(guideItems.get(position).getUrl());
    }


}
