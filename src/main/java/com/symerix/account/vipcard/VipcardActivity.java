/*
 * Shows the customer's VIP card. On creation it opens a cancellable progress dialog and queues one
 * GET request through the shared Volley queue. The response listener closes the dialog and either
 * toasts the server's error description or hands the card number and movement entries to showCard,
 * which fills the header and builds a VipcardAdapter over VipcardEntry objects. Tapping a movement
 * that carries an order reference opens OrderActivity for that order. Back, the home arrow and
 * cancelling the dialog all finish the screen with the reverse slide animation.
 */
package com.symerix.account.vipcard;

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

public class VipcardActivity extends BaseSymerixActivity {
    private ListView listView;
    /**
     * Created in onCreate and shown until the first response or error arrives; both listeners
     * check it for null and for its showing state before dismissing.
     */
    ProgressDialog progressDialog;

    /**
     * Runs on the main thread when the request succeeds. A body without a "result" or "response"
     * object makes the chained optJSONObject call return null and throw. A null "entries" array or
     * a non-object entry fails inside showCard. All of these land in the catch and show the
     * generic unexpected-error toast instead of crashing.
     */
    private final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {

            if ((progressDialog != null) && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            try {

                // The server reports a handled failure with result.error set to true; its
                // description text is shown as-is and the list keeps its empty view.
                if (response.optJSONObject("result").optBoolean("error")) {

                    showMessage(response.optJSONObject("result").optString("description"));

                } else {

                    JSONObject responseObj = response.optJSONObject("response");
                    JSONArray entries = responseObj.optJSONArray("entries");
                    String cardNumber = responseObj.optString("card_number");
                    showCard(cardNumber, entries);
                }

            } catch (Exception e) {
                if ((progressDialog != null) && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                showMessage(getString(R.string.comm_unexpected_error));
            }
        }
    };

    /**
     * Network or HTTP failures close the dialog and show the communication error toast; no adapter
     * is set, so the empty view stays.
     */
    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            if ((progressDialog != null) && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            showMessage(getString(R.string.comm_generic_error));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vipcard);

        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        actionBar.setTitle(getString(R.string.account_title));
        actionBar.setSubtitle(getString(R.string.vipcard_subtitle));

        listView = (ListView) findViewById(R.id.lv_vipcard);
        // The empty view stands in while no adapter is set and when the server returns zero
        // entries.
        listView.setEmptyView(findViewById(R.id.tv_vipcard_empty));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                VipcardEntry loadedVipcardEntry = (VipcardEntry) parent.getItemAtPosition(position);

                // Movements without an order carry a missing or JSON-null reference, which
                // optString turns into "" or the text "null"; tapping those rows does nothing.
                String idOrder = loadedVipcardEntry.getReference();

                // Si tenemos un id válido, entonces abrimos la ventana de detalle del pedido
                if ((idOrder != null) && !idOrder.matches("null") && !idOrder.matches("")) {

                    Intent i = new Intent().setClass(VipcardActivity.this, OrderActivity.class);
                    Bundle extras = new Bundle();
                    // OrderActivity reads the order id from this "id_order" extra.
                    extras.putString("id_order", idOrder);
                    i.putExtras(extras);
                    startActivity(i);
                    overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
                }
            }
        });

        // Progress dialog
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        // Cancelling the dialog with back closes the whole screen rather than leaving an empty
        // list behind it.
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
                overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
            }
        });
        // The dialog stays up until one of the two listeners dismisses it.
        progressDialog.show();

        // Cargar cartera
        loadVipcard();
    }

    // Esto se lanza cuando se pulsa el botón de "atrás" de Android
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        super.onPrepareOptionsMenu(menu);

        // Cart and chat actions from the inherited menu are hidden here; returning true keeps the
        // rest of the menu displayed.
        MenuItem item = menu.findItem(R.id.action_cart);
        item.setVisible(false);

        item = menu.findItem(R.id.action_chat);
        item.setVisible(false);

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return super.onCreateOptionsMenu(menu);
    }

    // Action Bar items
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The home arrow behaves like back and finishes with the reverse animation; the item is
        // still passed to the superclass afterwards.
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

    void loadVipcard() {

        // Method 0 is a Volley GET; the reply reaches responseListener or errorListener on the
        // main thread.
        HeaderJsonRequest getVipcardRequest = new HeaderJsonRequest(this, 0, "https://api.store.example/v1/wscustomer/vipcard", null, null, responseListener, errorListener);
        VolleySingleton.getInstance(this).getRequestQueue().add(getVipcardRequest);
    }

    private void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Fills the header and list from one successful response. Entries are read in array order, and
     * the balance header takes the "balance" of entry 0 only: for entries [{balance:"40"},
     * {balance:"35"}] it shows "40". With an empty array the balance keeps its layout text and the
     * adapter is empty, so the empty view shows. A non-object element throws a JSONException into
     * the response listener's catch.
     */
    private void showCard(String cardNumber, JSONArray entries) throws JSONException {

        // Rellenar el título con el número de la ntcard
        ((TextView) findViewById(R.id.tv_vipcard_number)).setTypeface(TypefaceCache.getTypeface("helvetica_neue_light.otf", this), Typeface.NORMAL);
        // The literal "null" and the "" of a missing key are skipped, keeping the layout text.
        if ((cardNumber != null) && !cardNumber.matches("null") && !cardNumber.matches("")) {
            ((TextView) findViewById(R.id.tv_vipcard_number)).setText(getString(R.string.vipcard_description) + cardNumber);
        }

        // Aplicar tipografía a los títulos
        ((TextView) findViewById(R.id.tv_vipcard_balance_title)).setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", this), Typeface.NORMAL);
        ((TextView) findViewById(R.id.tv_vipcard_balance)).setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", this), Typeface.NORMAL);

        ArrayList<VipcardEntry> loadedEntries = new ArrayList<>();

        for (int i = 0; i < entries.length(); i++) {

            JSONObject jsonEntry = entries.getJSONObject(i);

            // Si estamos en la primera entrada actualizamos el balance
            if (i == 0) {
                ((TextView) findViewById(R.id.tv_vipcard_balance)).setText(jsonEntry.optString("balance"));
            }

            VipcardEntry loadedEntry = VipcardEntry.fromJson(jsonEntry);
            loadedEntries.add(loadedEntry);
        }

        // Resource id 0 goes unused because VipcardAdapter inflates its own row layout.
        VipcardAdapter vipcardAdapter = new VipcardAdapter(this, 0, loadedEntries);
        listView.setAdapter(vipcardAdapter);
    }
}
