/*
 * Starts a download for the tapped row by passing that invoice's id to the fragment's
 * downloadInvoice.
 */
package com.symerix.account.invoices;

import android.view.View;
import android.widget.AdapterView;

class InvoiceClickListener implements AdapterView.OnItemClickListener {
    final InvoicesFragment invoicesFragment;

    InvoiceClickListener(InvoicesFragment invoicesFragment) {
        this.invoicesFragment = invoicesFragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position indexes the fragment's invoices list, which is the same list the adapter shows,
        // as both are set together in showInvoices.
        String invoiceNumber = invoicesFragment.invoices.get(position).getId();
        invoicesFragment.downloadInvoice(invoiceNumber);
    }
}
