/*
 * Handles a failed personal-data request by hiding the fragment's progress bar and showing the
 * generic communication-error toast.
 */
package com.symerix.account.access;

import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.symerix.R;

class PersonalDataErrorListener implements Response.ErrorListener {

    final PersonalDataFragment fragment;

    PersonalDataErrorListener(PersonalDataFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        // dataLoaded stays false, so the fragment fetches again the next time its view is created.
        fragment.progressBar.setVisibility(View.GONE);
        fragment.showToast(fragment.getString(R.string.comm_generic_error));
    }
}
