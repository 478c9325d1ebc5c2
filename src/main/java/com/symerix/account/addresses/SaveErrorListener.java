/*
 * Handles a failed save request. It dismisses the progress dialog if it is showing and shows the
 * generic communication-error toast, keeping the editor open so the form can be submitted again.
 */
package com.symerix.account.addresses;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.symerix.R;

class SaveErrorListener implements Response.ErrorListener {

    final AddressEditorActivity activity;

    SaveErrorListener(AddressEditorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
            activity.progressDialog.dismiss();
        }
        activity.showToast(activity.getString(R.string.comm_generic_error));
    }
}
