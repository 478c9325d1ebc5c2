/*
 * Lets the user open a new support ticket. onCreate loads the topic list into the spinner and puts
 * a hint entry at position 0. submitTicket checks topic, subject and message in that order, then
 * posts a nested JSON body through createTicket. TicketCreatedListener closes the screen on
 * success and otherwise shows the server's description, and either outcome is logged through
 * AnalyticsTracker with logging failures ignored. Each request opens a cancellable progress dialog
 * that closes the screen when cancelled, and one RequestErrorListener serves both requests.
 */
package com.symerix.account.tickets;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.symerix.BaseSymerixActivity;
import com.symerix.R;
import com.symerix.utils.analytics.AnalyticsTracker;
import com.symerix.utils.font.TypefaceCache;
import com.symerix.volley.HeaderJsonRequest;
import com.symerix.volley.VolleySingleton;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketGeneratorActivity extends BaseSymerixActivity {
    /**
     * Once topics have loaded, position 0 holds the hint entry added by populateTopics and real
     * topics start at position 1.
     */
    Spinner topicSpinner;
    private EditText subjectInput;
    private EditText messageInput;
    /**
     * Latest dialog from showProgress, which the listeners dismiss when a response or error
     * arrives.
     */
    ProgressDialog progressDialog;

    private final Response.Listener<JSONObject> topicsListener = new TopicsListener(this);

    private final Response.ErrorListener errorListener = new RequestErrorListener(this);

    private final Response.Listener<JSONObject> ticketCreatedListener = new TicketCreatedListener(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket_generator);
        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle(getString(R.string.ticket_generator_subtitle));

        TextView descTxt = (TextView) findViewById(R.id.tv_tickets_generator_desc);
        // Fonts are fetched by asset file name through TypefaceCache.
        descTxt.setTypeface(TypefaceCache.getTypeface("helvetica_neue_light.otf", this), Typeface.NORMAL);

        TextView alertTxt = (TextView) findViewById(R.id.tv_tickets_generator_alert);
        alertTxt.setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", this), Typeface.NORMAL);

        topicSpinner = (Spinner)findViewById(R.id.spinner_ticket_generate_topic);
        subjectInput = (EditText)findViewById(R.id.et_ticket_generate_subject);
        messageInput = (EditText)findViewById(R.id.et_ticket_generate_message);

        TextView submitTicket = (TextView)findViewById(R.id.tv_ticket_generate);
        submitTicket.setOnClickListener(new SubmitClickListener(this));

        // Runs on every creation, including recreation, because no topic data is saved in the
        // instance state.
        loadTopics();
    }

    /**
     * Creates a new dialog on each call. Cancelling it with back finishes the activity, whether it
     * was waiting for topics or for ticket creation.
     */
    void showProgress(String progressMessage) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(progressMessage);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new ProgressCancelListener(this));
        progressDialog.show();
    }

    @Override
    public void onBackPressed() {
        // Unlike the details screen, there is no task-root check here, so back and up only finish
        // with the reverse fade.
        finish();
        overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The menu comes from the base class, and this screen only hides its cart and chat
        // actions.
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

    void submitTicket() {
        // The checks run in the order topic, subject, message, and only the first failure is
        // reported. Position 0 is the hint entry, so it counts as no topic chosen.
        if(topicSpinner.getSelectedItemPosition() == 0) {
            Toast.makeText(TicketGeneratorActivity.this, getString(R.string.ticket_error_topic_empty),
                    Toast.LENGTH_LONG).show();
        } else {
            String topicId = ((Topic) topicSpinner.getSelectedItem()).getId();
            String subject = subjectInput.getText().toString();
            // matches("") rejects only the empty string, so a subject made of spaces passes.
            if(subject.matches("")) {
                Toast.makeText(TicketGeneratorActivity.this, getString(R.string.ticket_error_subject_empty),
                        Toast.LENGTH_LONG).show();
            } else {
                String message = messageInput.getText().toString();
                if(message.matches("")) {
                    Toast.makeText(TicketGeneratorActivity.this, getString(R.string.ticket_error_message_empty),
                            Toast.LENGTH_LONG).show();
                } else {
                    // Builds {"ticket_info": {"Message": {"message": text}, "subject": subject,
                    // "topic_id": id}}, and the keys, including the capital M, are sent exactly as
                    // written.
                    JSONObject body = new JSONObject();
                    JSONObject ticketInfo = new JSONObject();
                    JSONObject msg = new JSONObject();
                    try {
                        msg.put("message", message);
                        ticketInfo.put("Message", msg);
                        ticketInfo.put("subject", subject);
                        ticketInfo.put("topic_id", topicId);
                        body.put("ticket_info", ticketInfo);
                        createTicket(body);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * GET of the topic list. TopicsListener expects the topics as an array directly under
     * response.
     */
    void loadTopics() {
        showProgress(getString(R.string.tickets_loading_topics));
        String url = "https://api.store.example/v1/wscustomer/topics";
        HeaderJsonRequest request = new HeaderJsonRequest(TicketGeneratorActivity.this,
                Request.Method.GET, url, null, null, topicsListener, errorListener);
        VolleySingleton.getInstance(this).getRequestQueue().add(request);
    }

    final void showToast(String text) {
        Toast.makeText(TicketGeneratorActivity.this, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Builds the spinner items: the hint Topic with id "0" comes first, then one Topic per array
     * element in order. With three server topics the spinner holds four entries, and server topic
     * i sits at position i + 1. ArrayAdapter labels each entry with its toString.
     */
    private void populateTopics(JSONArray topics) {
        ArrayList<Topic> topicsArray = new ArrayList<>();
        topicsArray.add(new Topic("0", getString(R.string.ticket_generator_topic_hint)));
        for (int i = 0; i < topics.length(); i++) {
            // optJSONObject yields null for an element that is not an object, and that value goes
            // to Topic.fromJson unchanged.
            Topic topic = Topic.fromJson(topics.optJSONObject(i));
            topicsArray.add(topic);
        }

        ArrayAdapter<Topic> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, topicsArray);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        topicSpinner.setAdapter(adapter);
    }

    /**
     * POST to the tickets collection with the body from submitTicket, and TicketCreatedListener
     * handles the reply.
     */
    void createTicket(JSONObject ticket) {
        showProgress(getString(R.string.ticket_generating));
        String url = "https://api.store.example/v1/wscustomer/tickets";
        HeaderJsonRequest request = new HeaderJsonRequest(TicketGeneratorActivity.this,
                Request.Method.POST, url, null, ticket, ticketCreatedListener, errorListener);
        VolleySingleton.getInstance(this).getRequestQueue().add(request);
    }

    static class SubmitClickListener implements View.OnClickListener {
        final TicketGeneratorActivity activity;

        SubmitClickListener(TicketGeneratorActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View view) {
            // All validation and sending happen in submitTicket.
            this.activity.submitTicket();
        }
    }

    static class ProgressCancelListener implements DialogInterface.OnCancelListener {
        final TicketGeneratorActivity activity;

        ProgressCancelListener(TicketGeneratorActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onCancel(DialogInterface dialogInterface) {
            // Closing the screen is the only response to a cancelled dialog.
            this.activity.finish();
            this.activity.overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
        }
    }

    static class TopicsListener implements Response.Listener<JSONObject> {
        final TicketGeneratorActivity activity;

        TopicsListener(TicketGeneratorActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onResponse(JSONObject jsonObject) {
            if(this.activity.progressDialog != null && this.activity.progressDialog.isShowing()) {
                this.activity.progressDialog.dismiss();
            }

            try {
                // An error flag in result shows its description and leaves the spinner unfilled. A
                // missing result object or topic array raises an exception, which is reported as
                // an unexpected error.
                if(jsonObject.optJSONObject("result").optBoolean("error")) {
                    this.activity.showToast(jsonObject.optJSONObject("result").optString("description"));
                } else {
                    JSONArray topics = jsonObject.optJSONArray("response");
                    this.activity.populateTopics(topics);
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
        final TicketGeneratorActivity activity;

        RequestErrorListener(TicketGeneratorActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            // Handles transport and HTTP failures for both topic loading and ticket creation, and
            // the form stays open with its input.
            if(this.activity.progressDialog != null && this.activity.progressDialog.isShowing()) {
                this.activity.progressDialog.dismiss();
            }

            this.activity.showToast(this.activity.getString(R.string.comm_generic_error));
        }
    }

    static class TicketCreatedListener implements Response.Listener<JSONObject> {
        final TicketGeneratorActivity activity;

        TicketCreatedListener(TicketGeneratorActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onResponse(JSONObject jsonObject) {
            if(this.activity.progressDialog != null && this.activity.progressDialog.isShowing()) {
                this.activity.progressDialog.dismiss();
            }

            try {
                // Only the success branch returns early. A server-reported error falls through to
                // the description toast and then to the failure log at the end.
                if(!jsonObject.optJSONObject("result").optBoolean("error")) {
                    try {
                        // The selected topic id is logged with the success, and any exception from
                        // the cast or the tracker is swallowed so it cannot stop the screen from
                        // closing.
                        String msg = ((Topic)this.activity.topicSpinner.getSelectedItem()).getId();
                        AnalyticsTracker.getInstance(this.activity).logCreateTicket(true, msg);
                    } catch (Exception e) {
                        ;
                    }

                    // Calls Toast directly rather than showToast, and the toast stays visible
                    // after the activity finishes.
                    Toast.makeText(this.activity, this.activity.getString(R.string.ticket_generated), Toast.LENGTH_LONG).show();
                    this.activity.finish();
                    this.activity.overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
                    return;
                }

                this.activity.showToast(jsonObject.optJSONObject("result").optString("description"));
            } catch (Exception e) {
                if(this.activity.progressDialog != null && this.activity.progressDialog.isShowing()) {
                    this.activity.progressDialog.dismiss();
                }

                this.activity.showToast(this.activity.getString(R.string.comm_unexpected_error));
                // Returns so that an unparseable response is not also logged as a failed creation.
                return;
            }

            try {
                // Reached only after a server-reported error. The failure is logged with an empty
                // topic id, and logging errors are ignored.
                AnalyticsTracker.getInstance(this.activity).logCreateTicket(false, "");
            } catch (Exception e) {
                ;
            }

        }
    }
}
