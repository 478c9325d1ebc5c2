/*
 * Handles a successful invoice-list response. It hides the spinner, then either shows the server's
 * error description or passes response.invoices to the fragment's list.
 */
package com.symerix.account.invoices;

import android.view.View;

import com.android.volley.Response;
import com.symerix.R;

import org.json.JSONArray;
import org.json.JSONObject;

class InvoicesResponseListener implements Response.Listener<JSONObject>{
    final InvoicesFragment invoicesFragment;

    InvoicesResponseListener (InvoicesFragment invoicesFragment) {
        this.invoicesFragment = invoicesFragment;
    }

    @Override
    public void onResponse(JSONObject response) {
        invoicesFragment.progressBar.setVisibility(View.GONE);
        try {
            // If "result" is missing, optJSONObject returns null and the next line throws. That,
            // and any parse failure inside showInvoices, ends in the catch, which shows the
            // unexpected-error toast.
            JSONObject jsonResult = response.optJSONObject("result");
            boolean error = jsonResult.optBoolean("error");

            if (error) {
                String message = response.optJSONObject("result").optString("description");
                invoicesFragment.showToast(message);
            } else {
                JSONArray invoicesArray = response.optJSONObject("response").optJSONArray("invoices");
                invoicesFragment.showInvoices(invoicesArray);
            }
        }catch (Exception e){
            invoicesFragment.showToast(invoicesFragment.getString(R.string.comm_unexpected_error));
        }
    }
}
