/*
 * Downloads an order's invoice in the background and reports the outcome on the UI thread.
 * onPreExecute takes a partial wake lock and shows the activity's invoiceProgressDialog.
 * doInBackground delegates to downloadInvoice, which streams a PDF response to external storage
 * while publishing percentages. onPostExecute or onCancelled then releases the lock and dismisses
 * the dialog. A null result means the PDF was written and triggers activity.openInvoicePdf, while
 * any other string is a message shown as a toast.
 */
package com.symerix.account.orders;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.PowerManager;
import android.widget.Toast;

import com.symerix.R;
import com.symerix.prefs.AppPreferences;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

class InvoiceDownloadTask extends AsyncTask<String, Integer, String> {
    final OrderActivity activity;
    private final Context context;
    final String orderId;

    /**
     * Null until onPreExecute creates and acquires it.
     */
    private PowerManager.WakeLock wakeLock;

    public InvoiceDownloadTask(OrderActivity activity, Context context, String orderId) {
        this.activity = activity;
        this.context = context;
        this.orderId = orderId;
    }

    /**
     * Returns null on success and otherwise a message for the user: an HTTP status line, the
     * server's JSON description, a localized error, or the text of a caught exception. Only
     * sUrl[0] is used.
     */
    protected String downloadInvoice(String... sUrl) {
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(sUrl[0]);
            connection = (HttpURLConnection) url.openConnection();

            //Agregando cookies de tienda
            AppPreferences pf = new AppPreferences(this.context);
            // The store cookies from AppPreferences are sent on every download. They are set
            // before connect() because request properties cannot be changed once the connection is
            // open.
            connection.setRequestProperty("Cookie", "SymeRix=" + pf.getStoreData() + ";SymeRixKML=" + pf.getStoreKml());

            connection.connect();

            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage();
            }
            String contentType = connection.getHeaderField("Content-Type");
            if (contentType == null)
                contentType = "";
            // startsWith() accepts parameters after the type, such as
            // "application/json; charset=utf-8".
            if (contentType.startsWith("application/json")) {
                final StringBuffer sb = new StringBuffer();
                input = connection.getInputStream();
                InputStreamReader reader = new InputStreamReader(input, "UTF-8");
                int ch;
                while ((ch = reader.read()) != -1) {
                    sb.append((char) ch);
                }
                try {
                    final JSONObject obj = new JSONObject(sb.toString());
                    // A JSON body is treated as a message rather than a file: its
                    // result.description text is returned for the toast, and nothing is written to
                    // disk.
                    return obj.optJSONObject("result").optString("description");
                } catch (Exception e) {
                    // shown as a toast in onPostExecute on the UI thread
                    return activity.getString(R.string.invoices_dowload_error);
                }
            }
            // matches() compares the whole header, so a PDF type with parameters appended falls
            // through to the else branch and reports the download error.
            if (contentType.matches("application/pdf")) {
                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // download the file
                input = connection.getInputStream();
                String path = Environment.getExternalStorageDirectory()
                        + "/ShopApp/ShopApp Invoices/invoice_" + orderId + ".pdf";
                // FileOutputStream does not create the ShopApp Invoices directory; if it is
                // missing, the exception is caught below and its text is returned as the message.
                output = new FileOutputStream(path);
                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // allow canceling
                    if (isCancelled()) {
                        input.close();
                        // Returning null here does not open the PDF, because a cancelled AsyncTask
                        // calls onCancelled instead of onPostExecute.
                        return null;
                    }
                    // total is a long, so total * 100 does not overflow on large files; for
                    // example, 4096 of 8192 bytes gives 409600 / 8192 = 50 percent. The fileLength
                    // > 0 check also keeps the division away from zero and -1.
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }
            } else {
                return activity.getString(R.string.invoices_dowload_error);
            }
        } catch (Exception e) {
            return e.toString();
        } finally {
            // Output is closed before input, and close failures are ignored so that disconnect
            // still runs.
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
            }

            if (connection != null)
                connection.disconnect();
        }
        // Reached only after the whole PDF has been written, which signals success to
        // onPostExecute.
        return null;
    }


    @Override
    protected String doInBackground(String... sUrl) {
        return downloadInvoice(sUrl);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Keeps the CPU running if the screen turns off during the download. It is released in
        // onPostExecute or onCancelled.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        wakeLock.acquire();
        // The activity owns invoiceProgressDialog. This task shows it, updates it and dismisses it.
        activity.invoiceProgressDialog.show();
    }


    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        // if we get here, length is known, now set indeterminate to false
        activity.invoiceProgressDialog.setIndeterminate(false);
        // Progress values are percentages, so the maximum is fixed at 100.
        activity.invoiceProgressDialog.setMax(100);
        activity.invoiceProgressDialog.setProgress(progress[0]);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (wakeLock != null && wakeLock.isHeld())
            wakeLock.release();
        activity.invoiceProgressDialog.dismiss();
    }

    @Override
    protected void onPostExecute(String result) {
        wakeLock.release();
        activity.invoiceProgressDialog.dismiss();
        // A non-null result is always an error or a server message; null means the PDF is on disk
        // at the path built in downloadInvoice.
        if (result != null) {
            Toast.makeText(context, result, Toast.LENGTH_LONG).show();
        } else {
            activity.openInvoicePdf(orderId);
        }
    }
}
