/*
 * Shows the customer's invoices in a list and lets the user download one as a PDF. Each onResume
 * cancels any pending list request and sends a new one. InvoicesResponseListener or
 * InvoicesErrorListener then hides the spinner, and on success showInvoices fills the list and
 * attaches the click handler. A tap calls downloadInvoice, which builds a cancelable progress
 * dialog and runs InvoiceDownloadTask. That task drives the dialog and calls openInvoicePdf once
 * the file is written. The helper classes read invoices, progressBar and progressDialog directly.
 */
package com.symerix.account.invoices;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.symerix.R;
import com.symerix.volley.HeaderJsonRequest;
import com.symerix.volley.VolleySingleton;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InvoicesFragment extends Fragment {
    private ListView listView;
    ArrayList<Invoice> invoices;
    private Context context;
    ProgressBar progressBar;
    ProgressDialog progressDialog;

    /**
     * Created together with the fragment, so the same listener instances serve every load.
     */
    private final Response.Listener<JSONObject> responseListener = new InvoicesResponseListener(this);
    private final Response.ErrorListener errorListener = new InvoicesErrorListener(this);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_invoices, container, false);
        // The hosting activity, used for the adapter and for toasts; it is set only once the view
        // exists.
        context = getActivity();

        progressBar = (ProgressBar) view.findViewById(R.id.pb_loading_invoices);

        listView = (ListView) view.findViewById(R.id.lv_invoices);
        TextView emptyView = (TextView) view.findViewById(android.R.id.empty);
        // The empty view appears while no adapter is set and whenever the adapter has no rows.
        listView.setEmptyView(emptyView);

        return view;
    }
    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so coming back from the PDF viewer or another screen refetches the
        // list.
        loadInvoices();
    }

    void showInvoices(JSONArray invoicesArray) throws JSONException {
        // Each load builds a new list and adapter. An empty array shows the empty view. A null
        // array throws in the loop condition, and InvoicesResponseListener catches that as an
        // unexpected error.
        invoices = new ArrayList<Invoice>();
        for (int i = 0; i < invoicesArray.length(); i++) {
            JSONObject object = invoicesArray.getJSONObject(i);
            Invoice invoice = Invoice.fromJson(object);
            invoices.add(invoice);
        }

        // Resource id 0 is passed because InvoiceAdapter inflates its own row layout.
        InvoiceAdapter adapter = new InvoiceAdapter(context, 0, invoices);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new InvoiceClickListener(this));
    }

    void downloadInvoice(String invoiceNumber) {
        startDownload(invoiceNumber, "https://api.example/v1/wscustomer/invoices/" + invoiceNumber);
    }

    void loadInvoices () {
        progressBar.setVisibility(View.VISIBLE);

        String REQUEST_TAG = "loadInvoices";
        // Cancelling by tag first means an older in-flight list request is not delivered, so
        // repeated resumes do not produce stale overwrites.
        VolleySingleton.getInstance(context).getRequestQueue().cancelAll(REQUEST_TAG);
        HeaderJsonRequest jsonObjectRequest = new HeaderJsonRequest(context, Request.Method.GET, "https://api.example/v1/wscustomer/invoices", null, null, responseListener, errorListener);

        jsonObjectRequest.setTag(REQUEST_TAG);
        VolleySingleton.getInstance(context).getRequestQueue().add(jsonObjectRequest);
    }

    final void showToast(String message){
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    void startDownload(String invoiceNumber, String path){

        // A new dialog is made for each download. InvoiceDownloadTask reads this field in
        // onPreExecute, which execute calls synchronously, so it must be assigned before execute.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.invoices_dowload));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);

        final InvoiceDownloadTask downloadTask = new InvoiceDownloadTask(this, getActivity(),invoiceNumber);
        downloadTask.execute(path);

        // Attached after execute, but a user cancel is only processed after this method returns to
        // the UI loop, so the listener is always in place before any cancel.
        progressDialog.setOnCancelListener(new DownloadCancelListener(this,downloadTask));
    }

    void openInvoicePdf(String invoiceNumber){
        // Must match the path InvoiceDownloadTask writes to.
        String rootPath = Environment.getExternalStorageDirectory() + "/ShopApp/";
        String filePath = rootPath + "ShopApp Invoices/invoice_"+invoiceNumber+".pdf";

        File pdfFile = new File(filePath);

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // startActivity throws ActivityNotFoundException when no installed app handles
        // application/pdf.
        intent.setDataAndType(Uri.fromFile(pdfFile), "application/pdf");
        startActivity(intent);
    }
}
