/*
 * Shows the customer's newsletter choices as an expandable list grouped by section, plus a switch
 * for the overall subscription, and keeps both in step with a server. onCreate queues a GET whose
 * listener rebuilds the groups through populateGroups. Tapping a row flips that item's flag
 * locally, records its group and position, and PUTs the full set of enabled ids; tapping the
 * switch PUTs the new subscription state. A successful save or update queues the GET again, which
 * redraws the switch and list from the response. A failed save flips the recorded row back through
 * revertPendingToggle, and a network failure on the update flips the switch back; one shared
 * progress dialog is shown by each request and dismissed by the listeners.
 */
package com.symerix.account.newsletters;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.symerix.BaseSymerixActivity;
import com.symerix.R;
import com.symerix.prefs.AppPreferences;
import com.symerix.utils.font.TypefaceCache;
import com.symerix.volley.HeaderJsonRequest;
import com.symerix.volley.VolleySingleton;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewslettersActivity extends BaseSymerixActivity {

    /**
     * Shared by all three requests; showProgress builds a new one only when this one is not
     * showing, and every listener path dismisses it only if it is showing.
     */
    ProgressDialog progressDialog;
    private NewslettersAdapter adapter;
    private ExpandableListView newsletterList;

    /**
     * The same list instance is handed to the adapter on first load, so later loads clear and
     * refill it in place instead of assigning a new list.
     */
    ArrayList<NewsletterGroup> groups;
    private AppPreferences session;
    Switch subscriptionSwitch;

    private boolean pendingSwitch = false;
    private boolean defaultEnabled = true;

    /**
     * Group and child index of the row flipped by the latest tap; -1 means there is nothing to
     * revert. They are cleared by revertPendingToggle but not after a successful save.
     */
    private int pendingGroup = -1;
    private int pendingPosition = -1;

    /**
     * The listener when fetching the subscriptions
     */
    private final Response.Listener<JSONObject> fetchListener = new Response.Listener<JSONObject> () {

        @Override
        public void onResponse(JSONObject response) {

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            
            try {
                // If the response has no "result" object this is null, and the next line throws a
                // NullPointerException that the catch below turns into the unexpected-error toast.
                final JSONObject result = response.optJSONObject("result");

                if (!result.optBoolean("error")) {
                    JSONObject responseObj = response.optJSONObject("response");
                    JSONArray newsletter = responseObj.optJSONArray("newsletter");
                    JSONArray ids = responseObj.optJSONArray("ids");
                    // The subscription counts as on when the response carries no "enabled" key.
                    boolean enabled = true;

                    if (responseObj.has("enabled")) {
                        enabled = responseObj.optBoolean("enabled");
                    }

                    // A missing "newsletter" array or "response" object makes this path throw,
                    // which also ends in the catch below and leaves the list unchanged.
                    populateGroups(newsletter, ids, enabled);
                } else {
                    // When the server reports an error, the list and switch keep whatever they
                    // showed before.
                    showToast(response.optJSONObject("result").optString("description"));
                }

            } catch (Exception e) {

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                showToast(getString(R.string.comm_unexpected_error));
            }
        }
    };

    /**
     * The error listener when fetching the newsletters
     */
    private final Response.ErrorListener fetchErrorListener = new Response.ErrorListener() {

        // Used by the GET of the newsletter list.
        @Override
        public void onErrorResponse(VolleyError error) {

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            showToast(getString(R.string.comm_generic_error));
        }
    };

    /**
     * The listener when saving the newsletters
     */
    private final Response.Listener<JSONObject> saveListener = new Response.Listener<JSONObject> () {

        @Override
        public void onResponse(JSONObject response) {

            try {
                final JSONObject result = response.optJSONObject("result");

                if (!result.optBoolean("error")) {
                    // On success the list is fetched again. The dialog stays open because
                    // showProgress will not replace a showing dialog, and fetchListener dismisses
                    // it when the reload arrives.
                    loadNewsletters();
                } else {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    // The tapped row's flag was already flipped before the request went out, so it
                    // has to be flipped back here to match the server.
                    revertPendingToggle();
                    showToast(response.optJSONObject("result").optString("description"));
                }

            } catch (Exception e) {

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                revertPendingToggle();
                showToast(getString(R.string.comm_unexpected_error));
            }
        }
    };

    /**
     * The error listener when saving the newsletters
     */
    private final Response.ErrorListener saveErrorListener = new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            revertPendingToggle();
            showToast(getString(R.string.comm_generic_error));
        }
    };

    /**
     * Flip back the row toggled before the last save request
     */
    private void revertPendingToggle() {
        // Flips the current value rather than restoring a stored one; clearing both indices below
        // turns any later call into a no-op, so one tap is reverted at most once.
        if (groups != null && pendingGroup >= 0 && pendingPosition >= 0) {
            groups.get(pendingGroup).getItems().get(pendingPosition).setEnabled(
                    !groups.get(pendingGroup).getItems().get(pendingPosition).isEnabled());

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        pendingGroup = -1;
        pendingPosition = -1;
    }

    /**
     * The listener when updating the subscription
     */
    private final Response.Listener<JSONObject> updateListener = new Response.Listener<JSONObject> () {

        @Override
        public void onResponse(JSONObject response) {

            try {
                final JSONObject result = response.optJSONObject("result");

                if (!result.optBoolean("error")) {
                    // The server's reply carries the resulting subscription state, and
                    // "customer_subscription" chooses which confirmation toast is shown.
                    JSONObject userObj = response.optJSONObject("response");

                    if (userObj != null) {
                        if (userObj.optBoolean("customer_subscription")) {
                            Toast.makeText(NewslettersActivity.this, getString(R.string.newsletter_alert_activated), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(NewslettersActivity.this, getString(R.string.newsletter_alert_deactivated), Toast.LENGTH_SHORT).show();
                        }
                    }

                    // The reload runs populateGroups, which sets the switch and the list's enabled
                    // state from the fetched "enabled" value.
                    loadNewsletters();
                } else {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    // Here the switch keeps the position the user tapped it to; only
                    // updateErrorListener flips it back.
                    showToast(response.optJSONObject("result").optString("description"));
                }

            } catch (Exception e) {

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                showToast(getString(R.string.comm_unexpected_error));
            }
        }
    };

    /**
     * The error listener when updating the subscription
     */
    private final Response.ErrorListener updateErrorListener = new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // The click had already toggled the switch before the request, so inverting it
            // restores the position it had before the tap.
            subscriptionSwitch.setChecked(!subscriptionSwitch.isChecked());

            showToast(getString(R.string.comm_generic_error));
        }
    };

    /**
     * Listeners are bound before the first load; the adapter itself is created later, in
     * populateGroups, when the first response arrives. subscriptionSwitch is assigned after the
     * GET is queued, and Volley delivers responses on the main thread after onCreate returns, so
     * the listener finds it set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newsletters);

        session = new AppPreferences(NewslettersActivity.this);

        // bind the custom toolbar
        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle(getString(R.string.newsletter_subtitle));

        // change the custom views' font
        TextView tv = (TextView) findViewById(R.id.tv_newsletter_title);
        tv.setTypeface(TypefaceCache.getTypeface("helvetica_neue_light.otf", this), Typeface.NORMAL);

        newsletterList = (ExpandableListView) findViewById(R.id.lvexp_newsletters);
        // Removes the list's default group arrow; the adapter draws its own up/down icon instead.
        newsletterList.setGroupIndicator(null);

        bindListeners();

        loadNewsletters();

        subscriptionSwitch = (Switch) findViewById(R.id.switch_newsletter);

        subscriptionSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // By the time onClick runs the switch has already toggled, so isChecked is the
                // state being asked for.
                boolean enableSubcription = ((Switch) v).isChecked();

                updateSubscription(enableSubcription);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back closes the screen with the same reverse horizontal fade as the home button and the
        // dialog's cancel path.
        finish();
        overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
    }

    /**
     * Hides the cart, chat and OK items. Cart and chat are null-checked; the OK item relies on
     * ok_menu having been inflated in onCreateOptionsMenu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // disable cart icon
        if (menu.findItem(R.id.action_cart) != null) {
            menu.findItem(R.id.action_cart).setVisible(false);
        }

        // disable chat icon
        if (menu.findItem(R.id.action_chat) != null) {
            menu.findItem(R.id.action_chat).setVisible(false);
        }

        // hide OK option on the menu
        menu.findItem(R.id.action_ok).setVisible(false);

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.ok_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        // Only the home button is handled here; every other item goes to the base activity, and
        // its answer is returned.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Handle the progress dialog
     */
    void showProgress(String message) {
        // A new dialog is built only when none is showing. For example, a save followed by its
        // reload keeps one dialog still reading the saving text.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(message);
            // Not cancelable, so the back key or an outside touch does not cancel it; the cancel
            // listener that closes the activity runs only if cancel() is called on the dialog.
            progressDialog.setCancelable(false);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                    overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
                }
            });
            progressDialog.show();
        }
    }

    /**
     * Build the request body for the save request
     */
    private JSONObject buildIdsBody() {
        // Produces {"ids": [...]} holding enabled ids from every group in group order. With group
        // A's "3" and group B's "7" both on, the body is {"ids":["3","7"]}; an id that is enabled
        // in two sections appears twice.
        JSONObject body = new JSONObject();
        ArrayList<String> enabledIds;
        JSONArray jArray = new JSONArray();

        for (int i = 0; i < groups.size(); i++) {
            enabledIds = groups.get(i).getEnabledIds();

            for (int j = 0; j < enabledIds.size(); j++) {
                jArray.put(enabledIds.get(j));
            }
        }

        try {
            // The catch only prints the stack trace; the body is returned either way.
            body.put("ids", jArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    private void bindListeners() {

        newsletterList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View view, int group, int position, long childId) {
                // The flag is flipped before the request is sent, so the PUT body already includes
                // the new state; returning true consumes the click.
                if (groups.get(group).getItems().get(position).isEnabled()) {
                    groups.get(group).getItems().get(position).setEnabled(false);
                } else {
                    groups.get(group).getItems().get(position).setEnabled(true);
                }

                // A second tap before the first response overwrites these, so only the most recent
                // tap can be reverted.
                pendingGroup = group;
                pendingPosition = position;
                saveNewsletters();

                return true;
            }
        });

        // disable group closing
        newsletterList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {
                // Returning true consumes the tap, so groups expanded on the first load cannot be
                // collapsed.
                return true;
            }
        });
    }

    void loadNewsletters() {

        // bind the loading text
        String loadingText = getString(R.string.loading);
        showProgress(loadingText);

        // The same URL serves both the fetch (GET) and the save (PUT); only the method differs.
        final String url = "https://api.shop.example/v1/wscustomer/newsletters/available";
        final HeaderJsonRequest request = new HeaderJsonRequest(this, Request.Method.GET, url, null, null, fetchListener, fetchErrorListener);

        // The request goes on the shared Volley queue; its listeners run later on the main thread.
        VolleySingleton.getInstance(this).getRequestQueue().add(request);
    }

    /**
     * Show a notification bar with a certain text (t)
     */
    final void showToast(final String t) {
        Toast.makeText(NewslettersActivity.this, t, Toast.LENGTH_LONG).show();
    }

    /**
     * Populate the groups of newsletters result and bind it to the adapter
     */
    private void populateGroups(JSONArray newsletter, JSONArray ids, boolean enabled) {
        // Set the subscription switch value
        subscriptionSwitch.setChecked(enabled);
        // When the subscription is off the whole list is disabled, and the adapter also greys it
        // out through its active flag.
        newsletterList.setEnabled(enabled);

        // Clearing in place keeps the adapter's reference to this list valid across reloads.
        if (groups == null) {
            groups = new ArrayList();
        } else {
            groups.clear();
        }

        JSONArray values;
        String sectionName;
        JSONObject section;

        for (int i = 0; i < newsletter.length(); i++) {
            section = newsletter.optJSONObject(i);
            values = section.optJSONArray("values");
            sectionName = section.optString("section_name");

            // The section whose name matches the stored section name, ignoring case, is moved to
            // the front; the others keep response order. Sections "Men", "Women" and "Kids" with a
            // stored "women" give Women, Men, Kids.
            if (sectionName.equalsIgnoreCase(session.getSectionName())) {
                groups.add(0, NewsletterGroup.create(sectionName, values, ids));
            } else {
                groups.add(NewsletterGroup.create(sectionName, values, ids));
            }
        }

        // The first load creates the adapter and expands every group; later loads reuse the
        // adapter and only refresh it.
        if (adapter == null) {
            adapter = new NewslettersAdapter(this, newsletterList, groups, enabled);
            newsletterList.setAdapter(adapter);

            // Each expansion fires the expand listener the adapter installed, which marks that
            // group as open for its up/down icon.
            for (int i = 0; i < groups.size(); i++) {
                newsletterList.expandGroup(i);
            }
        } else {
            // The active flag must be set before notifying, so rebound rows pick up the new
            // colours and checkbox images.
            adapter.setActive(enabled);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Send a PUT request to the server for the save newsletter operation
     */
    void saveNewsletters() {

        // bind the loading text
        String loadingText = getString(R.string.newsletter_saving);
        showProgress(loadingText);

        String url = "https://api.shop.example/v1/wscustomer/newsletters/available";
        // The body is built at call time from the current flags, including the row that was just
        // flipped.
        HeaderJsonRequest request = new HeaderJsonRequest(
                this,
                Request.Method.PUT,
                url,
                null,
                buildIdsBody(),
                saveListener,
                saveErrorListener);

        VolleySingleton.getInstance(this).getRequestQueue().add(request);
    }

    /**
     * Update the customer's subscription on the server
     */
    void updateSubscription(boolean enabled) {

        // bind the loading text
        String loadingText = getString(R.string.updating);
        showProgress(loadingText);

        JSONObject body = new JSONObject();

        try {
            // The body is {"enable_subscription": true or false}, matching the switch's new
            // position.
            body.put("enable_subscription", enabled);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = "https://api.shop.example/v1/wscustomer/newslettersubscriptions";
        HeaderJsonRequest request = new HeaderJsonRequest(
                this,
                Request.Method.PUT,
                url,
                null,
                body,
                updateListener,
                updateErrorListener);

        VolleySingleton.getInstance(this).getRequestQueue().add(request);
    }
}
