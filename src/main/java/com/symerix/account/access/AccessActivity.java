/*
 * Edits the customer's personal data. The hosted fragment shows the form, and the OK action builds
 * a JSON body from the fragment's getters. It then shows a progress dialog that back cannot
 * dismiss and queues a PUT through the shared Volley queue. One of two field listeners later
 * dismisses the dialog and logs the outcome to analytics. It then either shows an error and leaves
 * the form open, or sets RESULT_OK and closes.
 */
package com.symerix.account.access;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.symerix.BaseSymerixActivity;
import com.symerix.R;
import com.symerix.utils.analytics.AnalyticsTracker;
import com.symerix.volley.HeaderJsonRequest;
import com.symerix.volley.VolleySingleton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts PersonalDataFragment, which loads the customer's data. The OK action sends the fragment's
 * values back to the same endpoint. A successful save sets RESULT_OK, which callers that start
 * this screen for a result (the add-phone dialog of the checkout) receive.
 */
public class AccessActivity extends BaseSymerixActivity {

    /**
     * Holds either the fragment added on first creation or the one the fragment manager restored,
     * because savePersonalData reads every value from it.
     */
    private PersonalDataFragment personalDataFragment;
    /**
     * A new dialog is created on each save and dismissed by whichever listener answers;
     * setCancelable(false) stops back from closing it while the request runs.
     */
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_access);

        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle(getString(R.string.account_option_access));

        // On recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            personalDataFragment = new PersonalDataFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container_access, personalDataFragment)
                    .commit();

            try {
                // Navigation is logged only on first creation, not on recreation, and analytics
                // errors never stop the screen from opening.
                AnalyticsTracker.getInstance(this).logCustomerInfoNavigation();
            } catch (Exception ignored) {
            }
        } else {
            personalDataFragment = (PersonalDataFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container_access);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // ok_menu adds the action_ok item that onOptionsItemSelected turns into a save.
        getMenuInflater().inflate(R.menu.ok_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.findItem(R.id.action_cart).setVisible(false);
        menu.findItem(R.id.action_chat).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
                return true;
            case R.id.action_ok:
                savePersonalData();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * PUTs the edited names and phone. The birth date parts go only when one was picked in the
     * fragment (getDay() is 0 otherwise), so a date already on the server is left alone.
     */
    void savePersonalData() {
        JSONObject body = new JSONObject();
        try {
            body.put("firstname", personalDataFragment.getFirstName());
            body.put("lastname", personalDataFragment.getLastName());
            body.put("telephone", personalDataFragment.getPhone());
            // For example, day 0 sends only names and phone, while day 12 also sends dob_day,
            // dob_month and dob_year from the fragment.
            if (personalDataFragment.getDay() != 0) {
                body.put("dob_day", personalDataFragment.getDay());
                body.put("dob_month", personalDataFragment.getMonth());
                body.put("dob_year", personalDataFragment.getYear());
            }
        } catch (JSONException e) {
            // A failure while building the body stops here, before any dialog is shown or request
            // is sent.
            showToast(getString(R.string.comm_unexpected_error));
            return;
        }

        // The dialog is shown before the request is queued, so it covers the whole round trip.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.access_saving));
        progressDialog.setCancelable(false);
        progressDialog.show();

        // saveListener and saveErrorListener are field initializers, set when the activity is
        // constructed, so they exist before any save can run.
        HeaderJsonRequest request = new HeaderJsonRequest(this,
                Request.Method.PUT,
                "https://api.store.example/v1/wscustomer/data",
                null,
                body,
                saveListener,
                saveErrorListener);

        VolleySingleton.getInstance(this).getRequestQueue().add(request);
    }

    private final Response.Listener<JSONObject> saveListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            // The dialog is dismissed only while it is still showing.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            try {
                // A missing "result" object throws and ends in the unexpected-error toast.
                if (response.optJSONObject("result").optBoolean("error")) {
                    // A server-reported error keeps the form open and shows the server's own
                    // description.
                    logEdit(false);
                    showToast(response.optJSONObject("result").optString("description"));
                } else {
                    logEdit(true);
                    showToast(getString(R.string.access_save_ok));
                    // The result is set before finish so the caller receives RESULT_OK; error
                    // paths never set it.
                    setResult(Activity.RESULT_OK);
                    finish();
                    overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
                }
            } catch (Exception e) {
                logEdit(false);
                showToast(getString(R.string.comm_unexpected_error));
            }
        }
    };

    private final Response.ErrorListener saveErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Network or HTTP failures get the generic message, which is different from the
            // unexpected-error message used when the reply cannot be read.
            logEdit(false);
            showToast(getString(R.string.comm_generic_error));
        }
    };

    /**
     * Analytics failures are swallowed so they never block the save.
     */
    private void logEdit(boolean success) {
        try {
            AnalyticsTracker.getInstance(this).logCustomerInfoEdit(success);
        } catch (Exception ignored) {
        }
    }

    void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }
}
