/*
 * Shows one customer order, fetched by the id_order extra, and lets the user email or download its
 * invoice. onCreate sets up the toolbar and the products list with its header, then loadOrder
 * shows a cancellable progress dialog and queues a GET on the shared Volley queue. orderListener
 * checks result.error, and on success onOrderLoaded builds orderDetails, fills the views through
 * bindOrderDetails and rebuilds the menu so the invoice entries can appear. Those entries call
 * sendInvoice, answered by invoiceListener, or downloadInvoice, and openInvoicePdf opens the saved
 * file. Every request shares errorListener, and loadingDialog serves both the order load and the
 * invoice email.
 */
package com.symerix.account.orders;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.symerix.BaseSymerixActivity;
import com.symerix.MainActivity;
import com.symerix.R;
import com.symerix.catalog.products.product.ProductActivity;
import com.symerix.prefs.AppPreferences;
import com.symerix.utils.font.TypefaceCache;
import com.symerix.utils.text.TextCase;
import com.symerix.volley.HeaderJsonRequest;
import com.symerix.volley.VolleySingleton;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Muestra la información de una orden de compra específica.
 */

public class OrderActivity extends BaseSymerixActivity {
    /**
     * Session preferences; only the user name is read here, for the invoice-sending message.
     */
    AppPreferences customerSession;
    /**
     * Null until the order response is parsed; the options menu and the invoice actions read it.
     */
    private Order orderDetails;
    private LinearLayout totalsLayout;
    /**
     * Dialog from the latest showProgress call, closed by each listener.
     */
    ProgressDialog loadingDialog;
    /**
     * Header row of the products list that holds the delivery address.
     */
    private View headerView;
    private ListView productsListView;
    ProgressDialog invoiceProgressDialog;

    /**
     * Manejador de la respuesta del servidor con los detalles de la orden
     */
    private Response.Listener<JSONObject> orderListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            // The dialog is closed first, so it goes away whatever the payload holds.
            if (loadingDialog != null && loadingDialog.isShowing())
                loadingDialog.dismiss();

            try {
                // A missing result or response object makes optJSONObject return null, and the
                // NullPointerException that follows falls to the catch below, which shows the
                // unexpected-error toast.
                if (response.optJSONObject("result").optBoolean("error")) {
                    showToast(response.optJSONObject("result").optString("description"));
                } else {
                    JSONObject orderJson = response.optJSONObject("response").optJSONObject("order");

                    // Any exception while parsing or binding the order also lands in the catch
                    // below.
                    onOrderLoaded(orderJson);
                }
            } catch (Exception e) {
                if (loadingDialog != null && loadingDialog.isShowing())
                    loadingDialog.dismiss();

                showToast(getString(R.string.comm_unexpected_error));
            }
        }
    };

    /**
     * Manejador de error de las solicitudes al servidor
     */
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Failures of the order request and of the invoice email both end here with one
            // generic message.
            if (loadingDialog != null && loadingDialog.isShowing())
                loadingDialog.dismiss();

            showToast(getString(R.string.comm_generic_error));
        }
    };

    /**
     * Manejador de la respuesta del servidor del envio de la factura por correo
     */
    private Response.Listener<JSONObject> invoiceListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            if (loadingDialog != null && loadingDialog.isShowing())
                loadingDialog.dismiss();

            try {
                if (response.optJSONObject("result").optBoolean("error")) {
                    showToast(response.optJSONObject("result").optString("description"));
                } else {
                    // optInt yields 0 when email_status is absent, so only an explicit 1 counts as
                    // sent and any other value shows the send-error toast.
                    int email_status = response.optJSONObject("response").optInt("email_status");
                    if (email_status == 1) {
                        // Success uses a short toast, while showToast uses the long duration.
                        Toast.makeText(OrderActivity.this, getString(R.string.order_invoice_sent), Toast.LENGTH_SHORT).show();
                    } else
                        showToast(getString(R.string.order_invoice_send_error));
                }
            } catch (Exception e) {
                if (loadingDialog != null && loadingDialog.isShowing())
                    loadingDialog.dismiss();

                showToast(getString(R.string.comm_unexpected_error));
            }
        }
    };

    /**
     * Al crear la actividad verifica si un valor tipo id_order es pasado como extra en el Intent, y usando el valor consulta
     * los detalles del pedido realizado.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);

        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);
        ab.setTitle(getString(R.string.order_subtitle));

        customerSession = new AppPreferences(this);

        totalsLayout = (LinearLayout) findViewById(R.id.layout_order_totals);

        productsListView = (ListView) findViewById(R.id.lv_order_products);
        // Inflated without a parent; it becomes list position 0, which the item click handler in
        // bindOrderDetails skips.
        headerView = getLayoutInflater().inflate(R.layout.header_order_products, null);
        // The header is added here, before bindOrderDetails sets the adapter, which older Android
        // versions require.
        productsListView.addHeaderView(headerView);

        // The order is requested on every creation: a recreated instance, for example after
        // rotation, keeps the intent's extras and requests the order again.
        Bundle extras = getIntent().getExtras();
        // With no extras or no id_order, nothing is requested, no dialog appears and the screen
        // stays empty.
        if (extras != null) {
            if (extras.containsKey("id_order")) {
                String orderId = extras.getString("id_order");
                loadOrder(orderId);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // When this screen is the root of its task, MainActivity is started before finishing, so
        // leaving lands in the app instead of leaving the task.
        if (isLaunchedAsRoot()) {
            Intent i = new Intent().setClass(this, MainActivity.class);
            startActivity(i);
        }

        finish();
        overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
    }

    /**
     * Identifica si la actividad fué abierta como la raiz de un backstack distinto
     */
    private boolean isLaunchedAsRoot() {
        // comprueba si esto fue abierto como root de un backstack
        return isTaskRoot();
    }

    /**
     * Llena los datos de una orden en los componentes de la vista
     */
    private void bindOrderDetails() {
        ((TextView) findViewById(R.id.tv_order_id)).setText(orderDetails.getOrderId());
        ((TextView) findViewById(R.id.tv_order_id)).setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", this), Typeface.NORMAL);
        ((TextView) findViewById(R.id.tv_order_id_title)).setTypeface(TypefaceCache.getTypeface("helvetica_neue_light.otf", this), Typeface.NORMAL);
        ((TextView) findViewById(R.id.tv_order_state)).setText(orderDetails.getStatus());
        ((TextView) findViewById(R.id.tv_order_state)).setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", this), Typeface.NORMAL);
        ((TextView) findViewById(R.id.tv_order_state_title)).setTypeface(TypefaceCache.getTypeface("helvetica_neue_light.otf", this), Typeface.NORMAL);

        ((TextView) headerView.findViewById(R.id.tv_order_delivery_name)).setText(orderDetails.getAddress().getDeliveryName());
        ((TextView) headerView.findViewById(R.id.tv_order_delivery_name)).setTypeface(TypefaceCache.getTypeface("helvetica_neue_medium.otf", this), Typeface.NORMAL);
        ((TextView) headerView.findViewById(R.id.tv_order_delivery_address)).setText(orderDetails.getAddress().getDeliveryStreetAddress());
        ((TextView) headerView.findViewById(R.id.tv_order_delivery_address)).setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", this), Typeface.NORMAL);
        ((TextView) headerView.findViewById(R.id.tv_order_delivery_city)).setText(TextCase.capitalizeWords(orderDetails.getAddress().getDeliveryCity()));
        ((TextView) headerView.findViewById(R.id.tv_order_delivery_city)).setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", this), Typeface.NORMAL);
        ((TextView) headerView.findViewById(R.id.tv_order_delivery_zip_state_country)).setText(
                orderDetails.getAddress().getDeliveryPostcode() + " - " +
                        TextCase.capitalizeWords(orderDetails.getAddress().getDeliveryState()) + ", " +
                        TextCase.capitalizeWords(orderDetails.getAddress().getDeliveryCountry()));
        ((TextView) headerView.findViewById(R.id.tv_order_delivery_zip_state_country)).setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", this), Typeface.NORMAL);

        // After the header text is filled from the order's address, the products list is filled,
        // then totalsLayout; every total except the last uses row_order_total and the last uses
        // the final-row layout.
        final OrderProductAdapter productAdapter = new OrderProductAdapter(this, 0, orderDetails.getProducts());
        productAdapter.setCurrency(orderDetails.getCurrency());
        productsListView.setAdapter(productAdapter);
        productsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The header carries no data, so tapping it gives null here; that tap, and a
                // product without an id, are ignored.
                OrderProduct product = (OrderProduct) parent.getItemAtPosition(position);

                // matches("") is true only for the empty string.
                if( product == null || product.getProductId() == null || product.getProductId().matches(""))
                    return;

                // Opens the product screen, passing the product id under id_product.
                Intent intent = new Intent().setClass(OrderActivity.this, ProductActivity.class);
                intent.putExtra("id_product", product.getProductId());
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
            }
        });

        // Stops one short of the end because the last total is drawn below with its own layout;
        // for example, with subtotal, shipping and total, this loop adds two plain rows.
        for (int i = 0; i < orderDetails.getTotals().size()-1; i++) {
            View tAux = getLayoutInflater().inflate(R.layout.row_order_total, null);

            ((TextView) tAux.findViewById(R.id.tv_order_total_desc)).setText(orderDetails.getTotals().get(i).getDescription());
            ((TextView) tAux.findViewById(R.id.tv_order_total_desc)).setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", this), Typeface.NORMAL);
            ((TextView) tAux.findViewById(R.id.tv_order_total_value)).setText(orderDetails.getTotals().get(i).getValue() + orderDetails.getCurrency());
            ((TextView) tAux.findViewById(R.id.tv_order_total_value)).setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", this), Typeface.NORMAL);

            totalsLayout.addView(tAux);
        }


        // The last entry becomes the final row, so at least one total must exist: with an empty
        // list get(-1) throws and the response listener's catch shows the unexpected-error toast.
        int i = orderDetails.getTotals().size() - 1;
        View tAux = getLayoutInflater().inflate(R.layout.row_order_total_final, null);

        ((TextView) tAux.findViewById(R.id.tv_order_total_final_desc)).setText(orderDetails.getTotals().get(i).getDescription());
        ((TextView) tAux.findViewById(R.id.tv_order_total_final_desc)).setTypeface(TypefaceCache.getTypeface("helvetica_neue_medium.otf", this), Typeface.NORMAL);
        ((TextView) tAux.findViewById(R.id.tv_order_total_final_desc)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_micro_small));
        ((TextView) tAux.findViewById(R.id.tv_order_total_final_desc)).setTextColor(getResources().getColor(R.color.Black4));

        ((TextView) tAux.findViewById(R.id.tv_order_total_final_value)).setText(orderDetails.getTotals().get(i).getValue() + orderDetails.getCurrency());
        ((TextView) tAux.findViewById(R.id.tv_order_total_final_value)).setTypeface(TypefaceCache.getTypeface("helvetica_neue_medium.otf", this), Typeface.NORMAL);
        ((TextView) tAux.findViewById(R.id.tv_order_total_final_value)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_micro_small));
        ((TextView) tAux.findViewById(R.id.tv_order_total_final_value)).setTextColor(getResources().getColor(R.color.Black4));

        totalsLayout.addView(tAux);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem menuItemCart = menu.findItem(R.id.action_cart);
        // Cart and chat are hidden on every menu preparation; both items must be in the menu,
        // since their visibility is set without a null check.
        menuItemCart.setVisible(false);

        MenuItem menuItemChat = menu.findItem(R.id.action_chat);
        menuItemChat.setVisible(false);

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.invoice_menu, menu);
        // Until the order loads, orderDetails is null and the invoice submenu stays hidden; the id
        // must also be non-empty and not the text "null".
        if (orderDetails != null && orderDetails.getInvoiceId() != null && !orderDetails.getInvoiceId().matches("") && !orderDetails.getInvoiceId().matches("null"))
            menu.findItem(R.id.menu_overflow_invoices).setVisible(true);
        else
            menu.findItem(R.id.menu_overflow_invoices).setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // super runs first for every item, and true is returned whatever was selected.
        super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            case android.R.id.home: {
                // Same exit path as onBackPressed.
                if (isLaunchedAsRoot()) {
                    Intent i = new Intent().setClass(this, MainActivity.class);
                    startActivity(i);
                }

                finish();
                overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
                break;
            }
            case R.id.action_send_invoice:
                sendInvoice(orderDetails.getInvoiceId());
                break;
            case R.id.action_invoice:
                // Example: invoice id 45 gives the URL ending in /invoices/45, handed along with
                // the id to downloadInvoice.
                String invoiceUrl = "https://api.store.example/v1/wscustomer/invoices/" + orderDetails.getInvoiceId();
                downloadInvoice(orderDetails.getInvoiceId(), invoiceUrl);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Muestra un diálogo de progreso; al cancelarlo se cierra la actividad.
     */
    void showProgress(String description) {
        // Each call replaces loadingDialog with a new dialog.
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage(description);
        loadingDialog.setCancelable(true);
        // Cancelling closes the whole screen, also while an invoice email is being sent, since
        // sendInvoice uses this dialog too.
        loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                finish();
                overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
            }
        });
        loadingDialog.show();
    }

    /**
     * Consulta los detalles de una orden según el id
     */
    void loadOrder(String orderId) {
        showProgress(getString(R.string.order_loading));

        // Example: order id 987 requests the URL ending in /customer-orders/987; the id is
        // appended as given.
        String url = "https://api.store.example/v1/wscustomer/customer-orders/" + orderId;

        HeaderJsonRequest jsonRequest = new HeaderJsonRequest(this, Request.Method.GET, url, null, null, orderListener, errorListener);
        // Volley delivers the reply on the main thread to orderListener or errorListener.
        VolleySingleton.getInstance(this).getRequestQueue().add(jsonRequest);
    }

    /**
     * Muestra un mensaje en un toast.
     */
    final void showToast(String statusText) {
        Toast toast = Toast.makeText(this, statusText, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Recibe un objeto json con los datos de la orden y se la pasa al adaptador para mostrar todo el listado
     */
    private void onOrderLoaded(JSONObject jsonObject) {
        // Parse, bind, then rebuild the menu, so that onCreateOptionsMenu sees orderDetails and
        // can show the invoice entries.
        orderDetails = Order.fromJson(jsonObject);

        bindOrderDetails();

        invalidateOptionsMenu();
    }

    /**
     * Inicia la descarga de una factura en un task
     */
    void downloadInvoice(String invoiceId, String invoiceUrl) {
        // The dialog is kept in invoiceProgressDialog; this method does not show it.
        invoiceProgressDialog = new ProgressDialog(this);
        invoiceProgressDialog.setMessage(getString(R.string.invoices_dowload));
        invoiceProgressDialog.setIndeterminate(true);
        invoiceProgressDialog.setCancelable(true);
        // The activity is passed twice, together with the invoice id.
        final InvoiceDownloadTask downloadTask = new InvoiceDownloadTask(this, this, invoiceId);

        // The cancel listener is attached after the task starts; cancelling the dialog calls
        // cancel(true), which may interrupt the running download.
        downloadTask.execute(invoiceUrl);

        invoiceProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                downloadTask.cancel(true);
            }
        });
    }

    /**
     * Abre con un visor externo el PDF descargado de la factura
     */
    void openInvoicePdf(String invoiceId) {
        // Example: invoice id 123 gives <external storage>/ShopApp/ShopApp Invoices/invoice_123.pdf,
        // the folder InvoiceDownloadTask saves to.
        String mPath = Environment.getExternalStorageDirectory() + "/ShopApp/ShopApp Invoices/invoice_" + invoiceId + ".pdf";
        File file = new File(mPath);

        // ACTION_VIEW with a file Uri and the PDF type asks an installed viewer app to open the
        // file.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // Tipo de archivo
        intent.setDataAndType(Uri.fromFile(file), "application/pdf");
        startActivity(intent);
    }

    /**
     * Solicita al servidor el envio de la factura por email, utilizando el id de la factura
     */
    void sendInvoice(String invoiceId) {
        // The progress message is the sending text followed by the logged-in user's name and "
        // ...".
        showProgress(getString(R.string.order_invoice_sending) + " " + customerSession.getUserName() + " ...");

        JSONObject requestParams = new JSONObject();
        // If put fails, the error is only printed and the request still goes out with whatever the
        // body holds.
        try {
            requestParams.put("invoice", invoiceId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = "https://api.store.example/v1/wscustomer/send_invoice";

        // POST with the JSON body; invoiceListener reads response.email_status from the reply.
        HeaderJsonRequest jsObjectRequest = new HeaderJsonRequest(this, Request.Method.POST, url, null, requestParams, invoiceListener, errorListener);
        VolleySingleton.getInstance(this).getRequestQueue().add(jsObjectRequest);
    }
}
