/*
 * Lists the account details the customer still has to complete. Each time the screen resumes, it
 * shows a progress bar and queues a GET of the account status. The response listener turns each
 * false validity flag into an AlertItem, plus a card PIN alert when cards are saved and no PIN is
 * set, and showAlerts rebuilds the AlertAdapter. Tapping an alert opens the screen or dialog that
 * handles it, and coming back reloads the list through onResume. Back and the home arrow finish
 * with the reverse animation.
 */
package com.symerix.alerts;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.symerix.BaseSymerixActivity;
import com.symerix.R;
import com.symerix.account.access.AccessActivity;
import com.symerix.account.ntaddresses.NTAddressesActivity;
import com.symerix.account.paytpvcards.CardListActivity;
import com.symerix.prefs.AppPreferences;
import com.symerix.volley.HeaderJsonRequest;
import com.symerix.volley.VolleySingleton;

import java.util.ArrayList;

import org.json.JSONObject;

public class AlertsActivity extends BaseSymerixActivity {
    private ActionBar actionBar;
    private ListView listView;
    private AlertAdapter adapter;
    /**
     * Read in the response listener and written when the PIN alert is tapped, so it is set in
     * onCreate before the first load in onResume.
     */
    AppPreferences preferences;
    TextView emptyView;
    /**
     * Replaced by a new list on each successful response; null only before the first one.
     */
    ArrayList<AlertItem> alerts;
    ProgressBar progressBar;

    /**
     * Esto se ejecuta cuando obtenemos respuesta del servidor con el resultado de obtener las alertas
     */
    private final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        // The progress bar is hidden first, so it goes away even when parsing fails. A body with
        // result.error set to true, or one whose parsing throws (for example with a missing
        // "response" or "status" object), leaves the previous list and empty view as they were.
        @Override
        public void onResponse(JSONObject response) {

            progressBar.setVisibility(View.GONE);

            try {
                if (!response.optJSONObject("result").optBoolean("error")) {
                    JSONObject status = response.optJSONObject("response").optJSONObject("status");

                    // Cargar las alertas recuperadas como objetos
                    alerts = new ArrayList<>();
                    // Alerts are added in mail, address, phone, birthday order, so the list order
                    // is types 0, 2, 1, 3 rather than numeric.
                    if (!status.optBoolean("is_mail_valid")) { alerts.add(new AlertItem(0, getString(R.string.main_alert_mail_title), getString(R.string.main_alert_mail_text))); }
                    if (!status.optBoolean("is_address_valid")) { alerts.add(new AlertItem(2, getString(R.string.main_alert_address_title), getString(R.string.main_alert_address_text))); }
                    if (!status.optBoolean("is_phone_valid")) { alerts.add(new AlertItem(1, getString(R.string.main_alert_phone_title), getString(R.string.main_alert_phone_text))); }
                    if (!status.optBoolean("is_dob_valid")) { alerts.add(new AlertItem(3, getString(R.string.main_alert_dob_title), getString(R.string.main_alert_dob_text))); }

                    // Si tenemos tarjetas guardadas, pero no hemos definido un pin de compra aún y no
                    // se ha mostrado ya el mensaje de "aprender" entonces mostrar este aviso también.
                    if (status.optInt("num_cc_tokens") > 0) {
                        // Example: with num_cc_tokens = 2, no saved PIN and the learned flag
                        // false, alert 4 is added. Once the user taps it the flag becomes true,
                        // and later loads drop the alert even if no PIN was set.
                        if (!preferences.isPinBuyLearned() && (preferences.getPinBuy() == null)) {
                            alerts.add(new AlertItem(4, getString(R.string.main_alert_card_pin_title), getString(R.string.main_alert_card_pin_text)));
                        }
                    }

                    // Mostrar las alertas
                    showAlerts();
                }

            } catch (Exception ex) {
                // Se ignoran los errores al procesar la respuesta
            }
        }
    };

    /**
     * A failed request shows the empty message; an adapter from an earlier load stays in the list.
     */
    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {

            progressBar.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alerts);

        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        actionBar.setTitle(getString(R.string.main_alert_title));

        // Cargar preferencias
        preferences = new AppPreferences(this);

        progressBar = (ProgressBar) findViewById(R.id.pb_alerts_load);
        // Hidden until loadAlerts runs from onResume.
        progressBar.setVisibility(View.GONE);

        emptyView = (TextView) findViewById(R.id.tv_alerts_empty);
        emptyView.setVisibility(View.GONE);

        listView = (ListView) findViewById(R.id.lv_alerts);
        listView.setEmptyView(findViewById(R.id.tv_alerts_empty));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                AlertItem alertItem = (AlertItem) parent.getItemAtPosition(position);
                Intent i;

                // These type numbers must match the ones given in the response listener; 1 and 3
                // both lead to AccessActivity.
                switch (alertItem.getType()) {
                    case 0:
                        // Activar cuenta
                        FragmentManager supportFragmentManager = getSupportFragmentManager();
                        SendActivationDialog sendActivationDialog = new SendActivationDialog ();
                        sendActivationDialog.show(supportFragmentManager, "fragment_close");
                        break;
                    case 1:
                    case 3:
                        // Activar teléfono o fecha de nacimiento
                        i = new Intent().setClass(AlertsActivity.this, AccessActivity.class);
                        startActivity(i);
                        overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
                        break;
                    case 2:
                        // Activar dirección
                        i = new Intent().setClass(AlertsActivity.this, NTAddressesActivity.class);
                        startActivity(i);
                        overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
                        break;
                    case 4:
                        // Activar PIN de compra con tarjeta
                        preferences.setPinBuyLearned(true);
                        i = new Intent().setClass(AlertsActivity.this, CardListActivity.class);
                        startActivity(i);
                        overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @Override
    public void onResume() {

        // Recargar las alertas cada vez que se muestra la pantalla
        super.onResume();
        // Loading here instead of in onCreate also covers the first display, since onResume
        // follows onCreate. It also refreshes the list after the user completes something on
        // another screen.
        loadAlerts();
    }

    // Esto se lanza cuando se pulsa el botón de "atrás" de Android
    @Override
    public void onBackPressed() {

        finish();

        overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
    }

    /**
     * Este método se ejecuta cada vez que se va a hacer visible el menú (la "rueda de opciones" de Android)
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Crear menú para el AppBar (Action Bar)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Esto se ejecuta cuando sucede un clic para ejecutar una acción del menú
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // The home arrow behaves like back; the item is still passed to the superclass
                // afterwards.
                finish();
                overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Muestra la lista de alertas, o el aviso de lista vacía si no hay ninguna
     */
    void showAlerts() {

        // An empty list shows the message; every call builds a new adapter rather than updating
        // the old one.
        if ((alerts != null) && (alerts.size() != 0)) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }

        adapter = new AlertAdapter(this, 0, alerts);
        listView.setAdapter(adapter);
    }

    void loadAlerts() {

        progressBar.setVisibility(View.VISIBLE);
        // Method 0 is a Volley GET; each onResume queues another request, and each reply lands in
        // the shared listeners above.
        HeaderJsonRequest getAlertsRequest = new HeaderJsonRequest(this, 0, "https://api.store.example/v1/wscustomer/mainalerts", null, null, responseListener, errorListener);
        VolleySingleton.getInstance(this).getRequestQueue().add(getAlertsRequest);
    }
}
