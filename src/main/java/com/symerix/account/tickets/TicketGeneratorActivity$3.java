package com.symerix.account.tickets;

import com.android.volley.Response;
import com.symerix.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles the topics reply, where "response" should be an array of topic objects.
 */
class TicketGeneratorActivity$3 implements Response.Listener<JSONObject> {
    final TicketGeneratorActivity activity;

    TicketGeneratorActivity$3(TicketGeneratorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(JSONObject jsonObject) {
        if(this.activity.progressDialog != null && this.activity.progressDialog.isShowing()) {
            this.activity.progressDialog.dismiss();
        }

        try {
            if(jsonObject.optJSONObject("result").optBoolean("error")) {
                this.activity.showToast(jsonObject.optJSONObject("result").optString("description"));
            } else {
                // If the array is missing, this is null and populateTopics throws. The catch below
                // then shows the unexpected-error toast.
                JSONArray topics = jsonObject.optJSONArray("response");
                TicketGeneratorActivity.access$3200(this.activity, topics);
            }
        } catch (Exception e) {
            if(this.activity.progressDialog != null && this.activity.progressDialog.isShowing()) {
                this.activity.progressDialog.dismiss();
            }

            this.activity.showToast(this.activity.getString(R.string.comm_unexpected_error));
        }

    }
}
