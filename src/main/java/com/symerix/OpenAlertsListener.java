/*
 * Click handler that starts the alerts activity from the owner fragment's host activity and then
 * swaps in the horizontal fade transition.
 */
package com.symerix;

import android.content.Intent;
import android.view.View;

import com.symerix.alerts.AlertsActivity;

class OpenAlertsListener implements View.OnClickListener {
    private final HomeFragment owner;

    OpenAlertsListener(HomeFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        // open activity
        Intent i = new Intent().setClass(owner.getActivity(), AlertsActivity.class);
        owner.startActivity(i);
        // This call comes right after startActivity so that the fade applies to this launch.
        owner.getActivity().overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
    }
}
