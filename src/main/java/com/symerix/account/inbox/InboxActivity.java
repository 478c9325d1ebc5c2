package com.symerix.account.inbox;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.symerix.BaseSymerixActivity;
import com.symerix.R;
import com.symerix.utils.font.TypefaceCache;
import com.symerix.volley.HeaderJsonRequest;
import com.symerix.volley.VolleySingleton;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists inbox messages with an unread-count badge and opens MessageActivity for a tapped message.
 */
public class InboxActivity extends BaseSymerixActivity {

    private TextView descriptionView;
    private TextView unreadCountView;
    private ListView inboxList;
    MessageAdapter messageAdapter;
    ProgressDialog progressDialog;

    List<InboxMessage> messages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_inbox);

        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        actionBar.setTitle(getString(R.string.account_title));
        actionBar.setSubtitle(getString(R.string.inbox_subtitle));

        descriptionView = (TextView) findViewById(R.id.tv_inbox_description);
        descriptionView.setTypeface(TypefaceCache.getTypeface("helvetica_neue_light.otf", this), Typeface.NORMAL);

        unreadCountView = (TextView) findViewById(R.id.tv_inbox_num_msg);

        inboxList = (ListView) findViewById(R.id.lv_inbox);
        // ListView shows tv_inbox_empty while the adapter is null or empty, including before the
        // first load finishes.
        inboxList.setEmptyView(findViewById(R.id.tv_inbox_empty));

        inboxList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String idMessage = ((InboxMessage)parent.getItemAtPosition(position)).getId();

                // Marked read locally so the row updates at once; the list is fetched again on the
                // next resume.
                messages.get(position).setRead(true);
                messageAdapter.notifyDataSetChanged();

                Intent intent = new Intent().setClass(InboxActivity.this, MessageActivity.class);
                Bundle mBundle = new Bundle();
                // MessageActivity receives only the message id, under "id_message".
                mBundle.putString("id_message", idMessage);

                intent.putExtras(mBundle);
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
            }
        });

    }

    @Override
    public void onBackPressed() {

        finish();
        overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);

    } // onBackPressed

    @Override
    protected void onResume() {
        super.onResume();

        // The badge is hidden at the start of each load, and showMessages shows it again only when
        // unread messages exist.
        unreadCountView.setVisibility(View.INVISIBLE);

        // A new dialog is created on every resume.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        // Cancelling the loading dialog closes the whole activity, not just the dialog.
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                finish();
                overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
            }
        });

        progressDialog.show();

        loadInbox();
    }


    /* MENU */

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
        }

        return super.onOptionsItemSelected(item);

    } // onOptionsItemSelected


    void loadInbox () {
        String url = "https://api.shop.example/v1/wscustomer/inbox";

        HeaderJsonRequest request = new HeaderJsonRequest(this, 0 /* GET */, url,
                null, null, successListener, errorListener);

        VolleySingleton.getInstance(this).getRequestQueue().add(request);
    }

    /* Volley Listeners */

    private final Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {

            // The dialog is dismissed before anything else, whatever the response holds.
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            try {

                // A server-reported error shows its "description" text. A missing "result" or
                // "messages" ends in the catch and shows the generic unexpected-error toast.
                boolean error = response.optJSONObject("result").optBoolean("error");
                if (error) {
                    showToast(response.optJSONObject("result").optString("description"));
                }
                else {
                    JSONArray jMessages = response.optJSONObject("response").optJSONArray("messages");
                    showMessages(jMessages);
                }

            }
            catch (Exception e) {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                showToast(getString(R.string.comm_unexpected_error));
            } // try-catch
        } // onResponse
    }; // successListener

    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {

            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            // Any transport failure gets the same generic message.
            showToast(getString(R.string.comm_generic_error));

        } // onErrorResponse
    }; // errorListener

    private void showToast(String message) {
        Toast t = Toast.makeText(this, message, Toast.LENGTH_LONG);
        t.show();
    }

    /**
     * Rebuilds messages from scratch on each load. optBoolean defaults to false, so a message
     * without "is_read" counts as unread. For example, is_read true, false and missing give a
     * badge of "2".
     */
    private void showMessages(JSONArray jMessages) throws JSONException {
        messages = new ArrayList<>();

        int numUnreadMsg = 0;
        for (int i = 0; i < jMessages.length(); i++) {

            JSONObject jMessage = jMessages.getJSONObject(i);

            messages.add(new InboxMessage(jMessage.optString("id"), jMessage.optString("subject"),
                    jMessage.optString("date"),jMessage.optBoolean("is_read")));

            if (!jMessage.optBoolean("is_read"))
                numUnreadMsg++;

        }
        // A new adapter is built for each load, so click positions index this fresh list.
        messageAdapter = new MessageAdapter(this, 0, messages);
        inboxList.setAdapter(messageAdapter);

        // The badge fades in with the count only when at least one message is unread.
        if (numUnreadMsg > 0) {
            unreadCountView.setText(String.valueOf(numUnreadMsg));
            unreadCountView.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.alpha_in);
            unreadCountView.startAnimation(animation);
        }
        else {
            // The fade-out runs only if the badge is still visible.
            if (unreadCountView.getVisibility() == View.VISIBLE) {
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.alpha_out);
                unreadCountView.startAnimation(animation);
                unreadCountView.setVisibility(View.INVISIBLE);
            }
        }

    }

} // class
