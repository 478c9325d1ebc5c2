/*
 * Shows the customer's gift-points history. onCreate styles the header, wires the list and shows a
 * cancelable progress dialog, then loadPoints queues a GET request tagged with this activity. The
 * response listener dismisses the dialog and either toasts the server's error description or
 * passes the entries array to showEntries. showEntries fills the balance header from the first
 * entry and sets a PointsAdapter on the list. Tapping a row that carries an order id opens
 * OrderActivity for it, and onDestroy tears down the shared dialog and cancels the request.
 */
package com.symerix.account.points;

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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.symerix.BaseSymerixActivity;
import com.symerix.R;
import com.symerix.account.orders.OrderActivity;
import com.symerix.utils.font.TypefaceCache;
import com.symerix.volley.HeaderJsonRequest;
import com.symerix.volley.VolleySingleton;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PointsActivity extends BaseSymerixActivity {

    /**
     * Shown in onCreate before loading; the two callbacks and onDestroy each check isShowing
     * before dismissing, since more than one of them can run.
     */
    ProgressDialog progressDialog;

    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_points);

        //ActionBar
        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        final ActionBar ab = getSupportActionBar();
        // Up navigation is handled in onOptionsItemSelected, which closes this screen with the
        // inverse slide animation.
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);

        ab.setTitle(getString(R.string.account_title));
        ab.setSubtitle(getString(R.string.points_subtitle));

        TextView tv = (TextView)findViewById(R.id.tv_points_desc);
        tv.setTypeface(TypefaceCache.getTypeface("helvetica_neue_light.otf", this), Typeface.NORMAL);
        tv = (TextView)findViewById(R.id.tv_points_balance_title);
        tv.setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", this), Typeface.NORMAL);
        tv = (TextView)findViewById(R.id.tv_points_balance);
        tv.setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", this), Typeface.NORMAL);


        listView = (ListView)findViewById(R.id.lv_points);

        // Until an adapter is set, or when the entries array is empty, the empty-state view is
        // shown instead of rows.
        listView.setEmptyView(findViewById(R.id.tv_points_empty));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                PointsEntry item = (PointsEntry)parent.getItemAtPosition(position);

                String orderId = item.getOrderId();
                // Rows without a usable order id do nothing; the check rejects null, the text
                // "null" and the empty string, because optString hands back the text "null" for a
                // JSON null.
                if (orderId != null && !orderId.matches("null") && !orderId.matches("")) {

                    Intent intent = new Intent().setClass(PointsActivity.this, OrderActivity.class);

                    Bundle extras = new Bundle();
                    extras.putString("id_order", orderId);
                    intent.putExtras(extras);

                    startActivity(intent);
                    overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);

                }

            }
        });



        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        // Cancelable so the user can back out while loading; the cancel listener then closes the
        // whole screen instead of leaving an empty list behind.
        progressDialog.setCancelable(true);

        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {

                PointsActivity.this.finish();
                overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
            }

        });

        // The dialog is shown before the request is queued because the callbacks only ever dismiss
        // it, never show it.
        progressDialog.show();

        loadPoints();

    }

    @Override
    protected void onDestroy() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Cancels every queued request tagged with this activity in loadPoints, so Volley delivers
        // no response or error to a destroyed screen.
        VolleySingleton.getInstance(this).getRequestQueue().cancelAll(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Closes with the same inverse animation pair as the up button and the dialog cancel path.
        finish();
        overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The cart and chat items come from the base class's menu; findItem returns null when an
        // item is absent, so both hide calls rely on that menu containing them.
        super.onPrepareOptionsMenu(menu);

        MenuItem item = menu.findItem(R.id.action_cart);
        item.setVisible(false);

        MenuItem item2 = menu.findItem(R.id.action_chat);
        item2.setVisible(false);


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

        // After handling home the call still falls through, so the base class also sees the
        // selection.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs on the main thread when the request succeeds. Expected body: a "result" object with an
     * "error" flag and "description" text, and a "response" object holding the "entries" array.
     */
    private final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            try {

                // A missing "result" object, or a missing "response" or "entries" on success,
                // throws inside this try and ends in the unexpected-error toast below.
                if (response.optJSONObject("result").optBoolean("error")) {
                    showToast(response.optJSONObject("result").optString("description"));
                } else {

                    JSONObject data = response.optJSONObject("response");

                    showEntries(data.optJSONArray("entries"));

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
     * Called for network failures and error HTTP statuses; shows one generic message and leaves
     * the list with its empty view.
     */
    private final Response.ErrorListener errorListener = new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            showToast(getString(R.string.comm_generic_error));
        }

    };


    /**
     * The tag set here is what onDestroy cancels by; the queue delivers the outcome to
     * responseListener or errorListener.
     */
    void loadPoints() {

        HeaderJsonRequest request =
                new HeaderJsonRequest(
                        this,
                        Request.Method.GET,
                        "https://api.shop.example/v1/wscustomer/giftpoints",
                        null,
                        null,
                        responseListener,
                        errorListener
                );


        request.setTag(this);
        VolleySingleton.getInstance(this).getRequestQueue().add(request);

    }


    private void showToast(String msg) {
        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
        toast.show();
    }

    private void showEntries(JSONArray entries) throws JSONException {

        ArrayList<PointsEntry> vEntries = new ArrayList<PointsEntry>();

        JSONObject jObject;

        // A non-object element throws JSONException, which the response listener turns into the
        // unexpected-error toast; by then the balance header may already be updated.
        for (int i = 0; i < entries.length(); i++) {

            jObject = entries.getJSONObject(i);

            // The header balance comes from the first entry only, e.g. balance "120" shows as
            // "120" followed by the points abbreviation; with an empty array the header keeps its
            // layout text.
            if (i == 0) {
                TextView tv = (TextView)findViewById(R.id.tv_points_balance);
                tv.setText(jObject.optString("balance") + " " + getString(R.string.points_abreviature));
            }

            vEntries.add(PointsEntry.fromJson(jObject));

        }

        // The layout argument is 0 because PointsAdapter inflates its own row layout.
        PointsAdapter adapter = new PointsAdapter(this, 0, vEntries);
        listView.setAdapter(adapter);

    }

}
