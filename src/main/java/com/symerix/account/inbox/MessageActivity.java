/*
 * Shows one inbox message fetched from the server and lets the user delete it. onCreate reads the
 * message id from the launching intent, shows a cancellable progress dialog and calls loadMessage.
 * The load listeners fill the subject view, the action bar subtitle and the WebView. The clear
 * menu action calls deleteMessage, which sends a DELETE for the same id and closes the screen when
 * it succeeds. Both requests share the one progress dialog, and back, home, dialog cancel and a
 * successful delete each finish with the same reverse horizontal fade.
 */
package com.symerix.account.inbox;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.symerix.BaseSymerixActivity;
import com.symerix.R;
import com.symerix.volley.HeaderJsonRequest;
import com.symerix.volley.VolleySingleton;

import org.json.JSONObject;

public class MessageActivity extends BaseSymerixActivity {
    ActionBar actionBar;

    private TextView subjectView;

    private WebView messageView;

    /**
     * Stays null if the intent has no "id_message" extra; string concatenation then makes both
     * request URLs end in the text "null".
     */
    private String messageId;

    /**
     * Shown once in onCreate and dismissed by whichever callback runs first; the isShowing checks
     * make later dismiss calls harmless.
     */
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle(getString(R.string.inbox_message_subtitle));

        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {

            if (bundle.containsKey("id_message"))
                messageId = bundle.getString("id_message");

        }

        subjectView = (TextView) findViewById(R.id.tv_inbox_message_subject);
        messageView = (WebView) findViewById(R.id.webView_inbox_message);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.inbox_loading));
        progressDialog.setCancelable(true);
        // Cancelling the dialog while the message loads closes the activity, so the user never
        // sits on the empty message view.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
                overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
            }
        });
        // Shown before loadMessage so it covers the whole wait; only the load and delete callbacks
        // dismiss it.
        progressDialog.show();

        loadMessage();

    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
    }

    /**
     * Leaves clear as the only visible item of these four; findItem results are used without null
     * checks, so the menu must contain all four ids.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem itemToHide = menu.findItem(R.id.action_cart);
        itemToHide.setVisible(false);
        itemToHide = menu.findItem(R.id.action_chat);
        itemToHide.setVisible(false);
        itemToHide = menu.findItem(R.id.action_ok);
        itemToHide.setVisible(false);
        itemToHide = menu.findItem(R.id.action_clear);
        itemToHide.setVisible(true);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.clear_ok_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Clear starts the delete request and home leaves like back; only these two ids return true
     * here, and others go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_clear:
                deleteMessage();
                break;
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Queues a GET for messageId on the shared Volley queue with no tag; the result arrives on
     * loadListener or loadErrorListener.
     */
    void loadMessage(){
        String url = "https://api.store.example/v1/wscustomer/inbox/" + messageId;
        HeaderJsonRequest jsonRequest = new HeaderJsonRequest(this, Request.Method.GET, url, null, null, loadListener, loadErrorListener); //Request URL
        VolleySingleton.getInstance(this).getRequestQueue().add(jsonRequest);
    }// load

    /**
     * A server-side failure comes back as result.error plus a description that is toasted as-is;
     * otherwise response.message is rendered. If result or response is missing, opt returns null
     * and the NullPointerException lands in the catch, which shows the unexpected-error text.
     */
    private final Response.Listener<JSONObject> loadListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            if (progressDialog!=null && progressDialog.isShowing())
                progressDialog.dismiss();
            try {
                if (response.optJSONObject("result").optBoolean("error")){
                    showErrorToast(response.optJSONObject("result").optString("description"));
                } else { //Not error
                    JSONObject message = response.optJSONObject("response").optJSONObject("message");
                    showMessage(message);
                }//else
            } catch (Exception e) {
                if (progressDialog!=null && progressDialog.isShowing())
                    progressDialog.dismiss();
                showErrorToast(getString(R.string.comm_unexpected_error));
            }//catch
        }//onResponse
    };

    /**
     * Network or HTTP failures end here; the dialog goes away and a generic toast shows, but the
     * activity stays open with empty views.
     */
    private final Response.ErrorListener loadErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            if (progressDialog!=null && progressDialog.isShowing())
                progressDialog.dismiss();
            showErrorToast(getString(R.string.comm_generic_error));
        }//onErrorResponse
    };

    private void showErrorToast(String text){
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    /**
     * The subject goes into both the text view and the subtitle; the body is HTML loaded against
     * the store base URL so relative links and images resolve, with about:blank as history URL.
     * Missing keys give empty strings.
     */
    private void showMessage(JSONObject message) {
        subjectView.setText(message.optString("customer_inbox_message_subject"));
        actionBar.setSubtitle(message.optString("customer_inbox_message_subject"));
        messageView.loadDataWithBaseURL("https://www.store.example",message.optString("customer_inbox_message_text"),
                "text/html", "UTF-8", "about:blank");
    }

    /**
     * Sends a DELETE for the same messageId; the progress dialog is not shown again while it runs.
     */
    void deleteMessage(){
        String url = "https://api.store.example/v1/wscustomer/inbox/" + messageId;
        HeaderJsonRequest jsonRequest = new HeaderJsonRequest(this, Request.Method.DELETE, url, null, null, deleteListener, deleteErrorListener); //Request URL
        VolleySingleton.getInstance(this).getRequestQueue().add(jsonRequest);
    }

    /**
     * On success the screen closes; on a server-reported error its description is toasted and the
     * message stays on screen.
     */
    private final Response.Listener<JSONObject> deleteListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            if (progressDialog!=null && progressDialog.isShowing())
                progressDialog.dismiss();
            try {
                if (response.optJSONObject("result").optBoolean("error")){
                    showToast(response.optJSONObject("result").optString("description"));
                } else { //Not error
                    finish();
                    overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
                }//else
            } catch (Exception e) {
                if (progressDialog!=null && progressDialog.isShowing())
                    progressDialog.dismiss();
                showToast(getString(R.string.comm_unexpected_error));
            }//catch
        }//onResponse
    };

    private final Response.ErrorListener deleteErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            if (progressDialog!=null && progressDialog.isShowing())
                progressDialog.dismiss();
            showToast(getString(R.string.comm_generic_error));
        }//onErrorResponse
    };

    final void showToast(String text){
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

}
