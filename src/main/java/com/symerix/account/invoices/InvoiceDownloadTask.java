/*
 * Downloads one invoice PDF on a background thread into the external-storage invoice folder and
 * reports percent progress to the fragment's dialog. onPreExecute takes a partial wake lock and
 * shows the dialog, which startDownload has to create first. doInBackground sends the stored
 * cookies and streams the body to a file. onPostExecute or onCancelled releases the lock. A null
 * result means success and opens the PDF; any string result is an error text that only triggers a
 * generic toast.
 */
package com.symerix.account.invoices;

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
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class InvoiceDownloadTask extends AsyncTask<String, Integer, String> {
    private final Context context;
    private PowerManager.WakeLock wakeLock;
    final InvoicesFragment invoicesFragment;
    final String invoiceNumber;

    public InvoiceDownloadTask(InvoicesFragment invoicesFragment,Context context, String invoiceNumber) {
        this.invoicesFragment = invoicesFragment;
        this.context = context;
        this.invoiceNumber = invoiceNumber;
    }

    @Override
    protected String doInBackground(String... sUrl) {
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(sUrl[0]);
            connection = (HttpURLConnection) url.openConnection();

            AppPreferences appPreferences = new AppPreferences(context);
            // Both cookies go in a single Cookie header, separated by ';', since a second
            // setRequestProperty would replace the first.
            String cookie = "";
            if (!appPreferences.getStoreData().matches("")) {
                cookie = "SymeRix=" + appPreferences.getStoreData();
            }
            if (!appPreferences.getStoreKml().matches("")) {
                // Stored values a and b give "SymeRix=a;SymeRixKML=b". With only the second value
                // set, no leading ';' is added.
                cookie = (cookie.matches("") ? "" : cookie + ";") + "SymeRixKML=" + appPreferences.getStoreKml();
            }
            if (!cookie.matches("")) {
                connection.setRequestProperty("Cookie", cookie);
            }

            connection.connect();

            // Any status other than 200 returns an error string before a file is opened, so no
            // file is created.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage();
            }

            // This is -1 when the server sends no length. Progress is then never published and the
            // dialog stays indeterminate.
            int fileLength = connection.getContentLength();

            input = connection.getInputStream();

            // This matches the path openInvoicePdf builds. If the folder does not exist,
            // FileOutputStream throws, and the exception text becomes the result.
            String filePath = Environment.getExternalStorageDirectory() + "/ShopApp/ShopApp Invoices/invoice_"+invoiceNumber+".pdf";

            output = new FileOutputStream(filePath);

            byte data[] = new byte[4096];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                // Checked once per 4096-byte chunk, so a cancel from the dialog takes effect
                // within one read.
                if (isCancelled()) {
                    input.close();
                    return null;
                }
                total += count;
                if (fileLength > 0)
                    publishProgress((int) (total * 100 / fileLength));
                output.write(data, 0, count);
            }
        } catch (Exception e) {
            return e.toString();
        } finally {
            // Close failures are ignored, and the connection is disconnected whether or not
            // closing succeeded.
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
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                getClass().getName());
        // Acquired with no timeout, so it stays held until onPostExecute or onCancelled releases
        // it.
        wakeLock.acquire();
        // Relies on startDownload assigning progressDialog before execute, which runs this method
        // on the calling thread.
        invoicesFragment.progressDialog.show();
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        // The first progress value switches the dialog from an indeterminate spinner to a 0–100
        // scale.
        invoicesFragment.progressDialog.setIndeterminate(false);
        invoicesFragment.progressDialog.setMax(100);
        invoicesFragment.progressDialog.setProgress(progress[0]);
    }

    @Override
    protected void onPostExecute(String result) {
        // Released before the isAdded check, so the lock is freed even when the fragment has been
        // detached and the result is dropped.
        wakeLock.release();
        if (!invoicesFragment.isAdded()) {
            return;
        }
        invoicesFragment.progressDialog.dismiss();
        if (result != null) {
            Toast.makeText(context, invoicesFragment.getString(R.string.invoices_dowload_error), Toast.LENGTH_LONG).show();
        }else {
            invoicesFragment.openInvoicePdf(invoiceNumber);
        }
    }

    // onPostExecute is skipped for cancelled tasks, so the wake lock is released here
    @Override
    protected void onCancelled() {
        wakeLock.release();
    }
}
