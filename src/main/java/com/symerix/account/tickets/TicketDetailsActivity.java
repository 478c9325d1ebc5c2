/*
 * Shows one support ticket's conversation and lets the user reply to it. The ticket id comes from
 * the launching intent or the saved state. loadTicket issues a GET through the shared Volley
 * queue, and TicketLoadListener passes the parsed ticket to showTicket, which flattens messages
 * and their responses into the list behind the ListView. A reply is sent as a PUT to the same
 * ticket path, and SendListener appends the returned message to that same list and adapter, so a
 * reply depends on a load having filled them first. Every request opens a cancellable progress
 * dialog, and cancelling it closes the screen.
 */
package com.symerix.account.tickets;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.symerix.BaseSymerixActivity;
import com.symerix.MainActivity;
import com.symerix.R;
import com.symerix.volley.HeaderJsonRequest;
import com.symerix.volley.VolleySingleton;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketDetailsActivity extends BaseSymerixActivity {
    private ActionBar actionBar;
    /**
     * Id of the ticket on screen. It is written to the saved state so a recreated activity can
     * reload the same thread.
     */
    private String ticketId;

    ListView messageList;
    EditText messageInput;
    /**
     * Flattened conversation rebuilt by showTicket and appended to by SendListener. The adapter
     * wraps this same list object, so notifyDataSetChanged picks up the appended rows.
     */
    ArrayList<TicketMessage> messages;
    TicketMessageAdapter messageAdapter;

    /**
     * Holds only the most recently shown dialog, and each listener dismisses it when a response or
     * error arrives.
     */
    ProgressDialog progressDialog;

    /**
     * The listeners are static nested classes that hold an explicit activity reference, and the
     * load and send requests share errorListener.
     */
    Response.Listener<JSONObject> ticketLoadListener = new TicketLoadListener(this);

    Response.ErrorListener errorListener = new RequestErrorListener(this);

    Response.Listener<JSONObject> sendListener = new SendListener(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket_details);
        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle(getString(R.string.ticket_details_title));

        messageList = (ListView)findViewById(R.id.lv_ticket_messages);
        // ListView shows this empty view while no adapter is set or the adapter has no rows.
        messageList.setEmptyView(findViewById(R.id.tv_tickets_empty));

        messageInput = (EditText)findViewById(R.id.et_ticket_message_text);
        ImageView btnSend = (ImageView)findViewById(R.id.img_ticket_message_send);
        btnSend.setOnClickListener(new SendClickListener(this));

        // A fresh start reads the ticket id from the intent and loads. On recreation from saved
        // state the id is restored from the saved bundle and the thread is loaded again.
        if(savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if(extras != null) {
                // Without the ticket_id extra nothing is loaded and the screen stays on its empty
                // view.
                if(extras.containsKey("ticket_id")) {
                    ticketId = extras.getString("ticket_id");
                    startLoadingTicket();
                }
            }
        } else {
            ticketId = savedInstanceState.getString("ticket_id");
            // A null id, such as one saved before any id was known, skips the reload.
            if(ticketId != null) {
                startLoadingTicket();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the one read back in onCreate.
        outState.putString("ticket_id", ticketId);
    }

    void startLoadingTicket() {
        loadTicket();
    }

    /**
     * Fills the header views and rebuilds messages in display order, with each top-level message
     * followed directly by its responses. For example, messages [A with responses R1 and R2, B]
     * become the rows A, R1, R2, B. Top-level entries take the ticket-level staffName and type 0,
     * and responses take their own staff_name and type 1.
     */
    void showTicket(Ticket ticket, String staffName, JSONArray ticketMessages) {
        actionBar.setSubtitle(getString(R.string.ticket_details_subtitle_number) + " " + ticket.getTicketNumber());

        TextView subjectTv = (TextView) findViewById(R.id.tv_ticket_details_subject);
        subjectTv.setText(ticket.getSubject());

        TextView deptTv = (TextView) findViewById(R.id.tv_ticket_details_dept);
        deptTv.setText(ticket.getDeptName());

        TextView statusTv = (TextView) findViewById(R.id.tv_ticket_details_status);
        statusTv.setText(ticket.getStatus());

        messages = new ArrayList<TicketMessage>();
        // getString throws when text or date is missing, and the catch then stops the parse. The
        // rows added so far are still shown by updateMessageList below.
        try {
            for (int i = 0; i < ticketMessages.length(); i++) {
                JSONObject messageObject = ticketMessages.getJSONObject(i);
                if(messageObject != null) {
                    TicketMessage message = new TicketMessage(staffName, messageObject.getString("text"),
                            messageObject.getString("date"), 0);
                    messages.add(message);
                    JSONArray messageResponses = messageObject.optJSONArray("responses");
                    if(messageResponses != null) {
                        for (int j = 0; j < messageResponses.length(); j++) {
                            JSONObject responseObject = messageResponses.getJSONObject(j);
                            if(responseObject != null) {
                                // optString lets a response without staff_name still be added,
                                // while text and date stay required.
                                TicketMessage response = new TicketMessage(responseObject.optString("staff_name"),
                                        responseObject.getString("text"), responseObject.getString("date"), 1);
                                messages.add(response);
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        updateMessageList();
    }

    /**
     * Replaces the adapter rather than notifying the old one, then selects the last row so the
     * newest message is in view. With 5 rows it selects index 4.
     */
    public void updateMessageList() {
        messageAdapter = new TicketMessageAdapter(this, 0, messages);
        messageList.setAdapter(messageAdapter);
        messageList.setSelection(messageAdapter.getCount()-1);
    }

    @Override
    public void onBackPressed() {
        // When this activity is the only one in its task, finishing alone would leave the app, so
        // MainActivity is started first.
        if (shouldExitToMain())
            startActivity(new Intent().setClass(this, MainActivity.class));
        finish();
        // The reverse fade is applied after finish so the exit animates backwards, and every close
        // path in this class uses the same pair.
        overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
    }

    private boolean shouldExitToMain() {
        return isTaskRoot();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The menu comes from the base class's onCreateOptionsMenu, and this screen only hides its
        // cart and chat actions.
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
            // The toolbar up arrow behaves exactly like onBackPressed, including the task-root
            // check.
            case android.R.id.home:
                if (shouldExitToMain())
                    startActivity(new Intent().setClass(this, MainActivity.class));
                finish();
                overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Creates a new dialog on every call and keeps only the latest in progressDialog. Cancelling
     * it with back finishes the activity rather than just ending the wait, and the queued request
     * is not cancelled here.
     */
    public void showProgress(String progressMessage) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(progressMessage);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new ProgressCancelListener(this));
        progressDialog.show();
    }

    public void loadTicket() {
        showProgress(getString(R.string.ticket_details_loading));
        // The ticket id is appended to the ticket collection path, and the same URL serves this
        // GET and the PUT in sendMessage.
        String url = "https://api.store.example/v1/wscustomer/tickets/" + ticketId;
        HeaderJsonRequest request = new HeaderJsonRequest(TicketDetailsActivity.this,
                Request.Method.GET, url, null, null, ticketLoadListener, errorListener);
        VolleySingleton.getInstance(this).getRequestQueue().add(request);
    }

    final void showToast(String text) {
        Toast.makeText(TicketDetailsActivity.this, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Sends the reply body built by SendClickListener, {"message": text}, as a PUT. The response
     * goes to SendListener and failures go to the shared errorListener.
     */
    public void sendMessage(JSONObject body) {
        showProgress(getString(R.string.ticket_message_sending));
        String url = "https://api.store.example/v1/wscustomer/tickets/" + ticketId;
        HeaderJsonRequest request = new HeaderJsonRequest(TicketDetailsActivity.this,
                Request.Method.PUT, url, null, body, sendListener, errorListener);
        VolleySingleton.getInstance(this).getRequestQueue().add(request);
    }

    static class SendClickListener implements View.OnClickListener {
        final TicketDetailsActivity activity;

        SendClickListener(TicketDetailsActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // matches("") is true only for an empty string, so nothing is sent for an empty field
            // but whitespace-only text is still sent.
            if(!this.activity.messageInput.getText().toString().matches("")) {
                JSONObject body = new JSONObject();

                try {
                    body.put("message", this.activity.messageInput.getText().toString());
                    this.activity.sendMessage(body);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    static class ProgressCancelListener implements DialogInterface.OnCancelListener {
        final TicketDetailsActivity activity;

        ProgressCancelListener(TicketDetailsActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onCancel(DialogInterface dialogInterface) {
            // Cancelling any progress dialog closes the screen, whether it was waiting for the
            // load or for a send.
            this.activity.finish();
            this.activity.overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
        }
    }

    static class TicketLoadListener implements Response.Listener<JSONObject> {
        final TicketDetailsActivity activity;

        TicketLoadListener(TicketDetailsActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onResponse(JSONObject jsonObject) {
            // The dialog is dismissed first so it closes whether or not the body parses.
            if(this.activity.progressDialog != null && this.activity.progressDialog.isShowing()) {
                this.activity.progressDialog.dismiss();
            }

            try {
                // The error flag in result chooses between showing its description and reading
                // response.ticket. A missing result or response object raises an exception, and
                // the catch below reports it as an unexpected error.
                if(jsonObject.optJSONObject("result").optBoolean("error")) {
                    this.activity.showToast(jsonObject.optJSONObject("result").optString("description"));
                } else {
                    JSONObject ticket = jsonObject.optJSONObject("response").optJSONObject("ticket");
                    // The ticket's name becomes the author of every top-level message in
                    // showTicket.
                    String staffName = ticket.optString("name");
                    JSONArray ticketMessages = ticket.optJSONArray("messages");
                    Ticket selectedTicket = Ticket.fromJson(ticket);
                    this.activity.showTicket(selectedTicket, staffName, ticketMessages);
                }
            } catch (Exception e) {
                if(this.activity.progressDialog != null && this.activity.progressDialog.isShowing()) {
                    this.activity.progressDialog.dismiss();
                }

                this.activity.showToast(this.activity.getString(R.string.comm_unexpected_error));
            }

        }
    }

    static class RequestErrorListener implements Response.ErrorListener {
        final TicketDetailsActivity activity;

        RequestErrorListener(TicketDetailsActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            // Handles transport and HTTP failures for both the load and the send, and the screen
            // keeps whatever it showed before.
            if(this.activity.progressDialog != null && this.activity.progressDialog.isShowing()) {
                this.activity.progressDialog.dismiss();
            }

            this.activity.showToast(this.activity.getString(R.string.comm_generic_error));
        }
    }

    static class SendListener implements Response.Listener<JSONObject> {
        final TicketDetailsActivity activity;

        SendListener(TicketDetailsActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onResponse(JSONObject jsonObject) {
            if(this.activity.progressDialog != null && this.activity.progressDialog.isShowing()) {
                this.activity.progressDialog.dismiss();
            }

            try {
                if(jsonObject.optJSONObject("result").optBoolean("error")) {
                    this.activity.showToast(jsonObject.optJSONObject("result").optString("description"));
                } else {
                    // The sent message comes back under response.ticket_info and is appended as a
                    // type 0 row, the same type showTicket gives top-level messages.
                    JSONObject ticket = jsonObject.optJSONObject("response").optJSONObject("ticket_info");
                    TicketMessage message = new TicketMessage(ticket.optString("name"), ticket.optString("text"), ticket.optString("date"), 0);
                    this.activity.messages.add(message);
                    // notifyDataSetChanged works because the adapter was built over this same
                    // list, which needs an earlier successful load to have set both.
                    this.activity.messageAdapter.notifyDataSetChanged();
                    this.activity.messageInput.setText("");
                    // Clears the input, hides the soft keyboard tied to the input's window, and
                    // then scrolls to the new last row.
                    InputMethodManager inputManager = (InputMethodManager)this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(this.activity.messageInput.getWindowToken(), 0);
                    this.activity.messageList.setSelection(this.activity.messageAdapter.getCount() - 1);
                }
            } catch (Exception e) {
                if(this.activity.progressDialog != null && this.activity.progressDialog.isShowing()) {
                    this.activity.progressDialog.dismiss();
                }

                this.activity.showToast(this.activity.getString(R.string.comm_unexpected_error));
            }

        }
    }
}
