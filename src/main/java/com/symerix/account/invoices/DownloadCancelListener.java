/*
 * Cancels a running invoice download when the user cancels its progress dialog, calling
 * cancel(true) so the task's background thread is interrupted and its read loop stops.
 */
package com.symerix.account.invoices;

import android.content.DialogInterface;

class DownloadCancelListener implements DialogInterface.OnCancelListener{
    final InvoicesFragment invoicesFragment;
    final InvoiceDownloadTask downloadTask;

    DownloadCancelListener (InvoicesFragment invoicesFragment, InvoiceDownloadTask downloadTask) {
        this.invoicesFragment = invoicesFragment;
        this.downloadTask = downloadTask;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        downloadTask.cancel(true);
    }
}
