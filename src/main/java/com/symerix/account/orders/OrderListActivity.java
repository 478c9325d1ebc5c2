/*
 * Lists the customer's orders and opens OrderActivity for the one tapped. onCreate sets up the
 * toolbar, the list with its empty view and click handler, and a cancellable progress dialog, then
 * loadOrders queues a GET on the shared Volley queue. ordersListener closes the dialog, checks
 * result.error and passes response.orders to showOrders, which turns each entry into an
 * OrderSummary and attaches a new OrderAdapter. errorListener and any exception on that path end
 * with a toast instead.
 */
package com.symerix.account.orders;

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
import com.symerix.utils.font.TypefaceCache;
import com.symerix.volley.HeaderJsonRequest;
import com.symerix.volley.VolleySingleton;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Muestra el listado de las ordenes que ha realizado el usuario. Se muestran todas las ordenes que se
 * reciben desde la consulta al endpoint de las ordenes del cliente.
 */

public class OrderListActivity extends BaseSymerixActivity {
    private ListView ordersListView;             //Lista de ordenes en la vista
    ProgressDialog loadingDialog;                //Dialogo de progreso mostrado durante la solicitud de las ordenes

    /**
     * Manejador de la respuesta del servidor con el listado de ordenes
     */
    private final Response.Listener<JSONObject> ordersListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            // The dialog is closed before the payload is checked, so it goes away on every reply.
            if (loadingDialog != null && loadingDialog.isShowing())
                loadingDialog.dismiss();

            try {
                // A missing result object leads to a NullPointerException, which the catch below
                // handles.
                if (response.optJSONObject("result").optBoolean("error"))
                    showToast(response.optJSONObject("result").optString("description"));
                else {
                    // A missing orders array yields null, so showOrders fails on length() and the
                    // catch shows the unexpected-error toast.
                    JSONArray orders = response.optJSONObject("response").optJSONArray("orders");
                    showOrders(orders);
                }
            } catch (Exception e) {
                if (loadingDialog != null && loadingDialog.isShowing())
                    loadingDialog.dismiss();

                showToast(getString(R.string.comm_unexpected_error));
            }
        }
    };

    /**
     * Manejador de error de solicitud de listado de ordenes
     */
    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Any Volley failure shows one generic message and leaves the list without an adapter,
            // so the empty view appears.
            if (loadingDialog != null && loadingDialog.isShowing())
                loadingDialog.dismiss();

            showToast(getString(R.string.comm_generic_error));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_list);

        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);
        ab.setTitle(getString(R.string.orders_subtitle));

        ((TextView) findViewById(R.id.tv_order_list_title)).setTypeface(TypefaceCache.getTypeface("helvetica_neue_light.otf", this), Typeface.NORMAL);

        ordersListView = (ListView) findViewById(R.id.lv_orders);
        // The empty view shows while no adapter is set or the adapter is empty, so it also covers
        // a failed load.
        ordersListView.setEmptyView(findViewById(R.id.tv_orders_empty));
        ordersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // This list has no header, so every position maps to an OrderSummary.
                OrderSummary os = (OrderSummary) parent.getItemAtPosition(position);
                String orderId = os.getOrderId();
                Intent intent = new Intent().setClass(OrderListActivity.this, OrderActivity.class);
                Bundle args = new Bundle();
                // id_order is the key that OrderActivity's onCreate reads to load the order.
                args.putString("id_order", orderId);
                intent.putExtras(args);
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
            }
        });

        // The dialog is shown before the request is queued, so it stays up while the reply is
        // awaited; cancelling it closes this screen.
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.setCancelable(true);
        loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                finish();
                overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
            }
        });
        loadingDialog.show();

        loadOrders();
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem menuItemCart = menu.findItem(R.id.action_cart);
        menuItemCart.setVisible(false);

        MenuItem menuItemChat = menu.findItem(R.id.action_chat);
        menuItemChat.setVisible(false);

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only delegates to the base activity.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
                break;
            }
            default:
                break;
        }

        // The base class still sees every item, including home after finish has run.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Consulta el listado de ordenes del cliente al endpoint
     */
    void loadOrders() {
        // The URL carries no customer id or paging parameters.
        HeaderJsonRequest jsonRequest = new HeaderJsonRequest(this, Request.Method.GET, "https://api.store.example/v1/wscustomer/customer-orders", null, null, ordersListener, errorListener);
        VolleySingleton.getInstance(this).getRequestQueue().add(jsonRequest);
    }

    /**
     * Muestra un mensaje en un toast.
     */
    private void showToast(String dataText) {
        Toast.makeText(this, dataText, Toast.LENGTH_LONG).show();
    }

    /**
     * Toma cada unidad de la respuesta, la agrega al listado de ordenes y asigna el adaptador con ese listado a la
     * vista.
     *
     * @throws JSONException
     */
    private void showOrders(JSONArray response) throws JSONException {
        ArrayList<OrderSummary> orders = new ArrayList<OrderSummary>();
        // getJSONObject throws JSONException for an entry that is not an object, and that reaches
        // the listener's catch.
        for (int i = 0; i < response.length(); i++)
            orders.add(OrderSummary.fromJson(response.getJSONObject(i)));

        OrderAdapter orderAdapter = new OrderAdapter(this, 0, orders);
        // A new adapter replaces any earlier one.
        ordersListView.setAdapter(orderAdapter);
    }

}
