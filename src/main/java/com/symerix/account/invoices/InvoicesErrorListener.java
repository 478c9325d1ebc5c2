/*
 * Handles a failed invoice-list request by hiding the fragment's loading spinner and showing a
 * generic communication-error toast. The details in the VolleyError are not shown.
 */
package com.symerix.account.invoices;

import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.symerix.R;

class InvoicesErrorListener implements Response.ErrorListener {
    final InvoicesFragment invoicesFragment;

    InvoicesErrorListener (InvoicesFragment invoicesFragment) {
        this.invoicesFragment = invoicesFragment;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        invoicesFragment.progressBar.setVisibility(View.GONE);
        invoicesFragment.showToast(invoicesFragment.getString(R.string.comm_generic_error));
    }
}
