/*
 * Shows a borderless dialog that asks the server to send the customer an activation email.
 * Pressing OK runs sendActivation, which shows the progress bar, hides OK and queues a tagged GET
 * on the shared Volley queue. The response or error listener then restores the buttons and shows
 * the outcome in the result row. After a successful send, emailSent turns OK into a close button
 * and the dialog dismisses itself after six seconds, while errors hide themselves after seven.
 * Destroying the view cancels any pending request by its tag.
 */
package com.symerix.alerts;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.symerix.R;
import com.symerix.volley.HeaderJsonRequest;
import com.symerix.volley.VolleySingleton;

import org.json.JSONObject;

public class SendActivationDialog extends DialogFragment {

    /**
     * Requested with GET and no body; the two nulls passed to the request class stand for the body
     * and extra arguments it accepts.
     */
    private final static String CUSTOMER_ACTIVATION_URL = "https://api.shop.example/v1/wscustomer/sendactivation";

    ProgressBar progressBar;
    TextView okText;
    private TextView resultText;
    private LinearLayout resultLayout;

    /**
     * Set only by a successful response; from then on OK closes the dialog instead of sending
     * again, so a repeated tap never sends a second request.
     */
    boolean emailSent = false;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The no-title feature has to be requested before the dialog gets content, which is why it
        // is set here and not in onCreateView; the transparent background lets the inflated layout
        // draw its own frame.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_send_email, container);

        // Hidden by the layout until a request starts; sendActivation shows it and both listeners
        // hide it again.
        progressBar = (ProgressBar) view.findViewById(R.id.pb_dialog_send);

        // Show error
        resultText = (TextView) view.findViewById(R.id.tv_dialog_send_result);
        resultLayout = (LinearLayout) view.findViewById(R.id.layout_dialog_send_result);
        okText = (TextView) view.findViewById(R.id.tv_dialog_send_ok);

        view.findViewById(R.id.tv_dialog_send_cancel).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                SendActivationDialog.this.dismiss();
            }
        });

        // While nothing has been sent, OK clears any earlier error and sends; after success the
        // same button only dismisses.
        okText.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (!emailSent) {
                    hideResult();
                    sendActivation();
                } else {
                    SendActivationDialog.this.dismiss();
                }
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        // Cancels a request still in flight under the tag set in sendActivation, so its listeners
        // do not run against views that are gone; the two tag strings must stay identical.
        VolleySingleton.getInstance(getActivity()).getRequestQueue().cancelAll((Object) "SendEmali");
        super.onDestroyView();
    }

    final void hideResult() {
        resultLayout.setVisibility(View.GONE);
    }

    /**
     * Needs the views from onCreateView. OK is hidden while the request runs, so the user cannot
     * queue a second one until a listener shows it again.
     */
    void sendActivation() {
        progressBar.setVisibility(View.VISIBLE);
        okText.setVisibility(View.GONE);

        HeaderJsonRequest customerActivationJson = new HeaderJsonRequest(getActivity(), Request.Method.GET, CUSTOMER_ACTIVATION_URL, null, null, responseListener, errorListener);
        customerActivationJson.setTag((Object) "SendEmali");
        VolleySingleton.getInstance(getActivity()).getRequestQueue().add(customerActivationJson);
    }

    /**
     * Reads result.error: when true, result.description is shown as an error; otherwise emailSent
     * is set and response.msg is shown. If result or response is absent, optJSONObject returns
     * null, the next call throws, and the catch shows the unexpected-error string instead.
     */
    private final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

        @Override
        public void onResponse(JSONObject response) {
            progressBar.setVisibility(View.GONE);
            okText.setVisibility(View.VISIBLE);
            try {
                if (response.optJSONObject("result").optBoolean("error")) {
                    showError(response.optJSONObject("result").optString("description"));
                } else {
                    emailSent = true;
                    JSONObject responseJson = response.optJSONObject("response");
                    showMessage(responseJson.optString("msg"));
                }
            } catch (Exception e) {
                progressBar.setVisibility(View.GONE);
                okText.setVisibility(View.VISIBLE);
                showError(getString(R.string.comm_unexpected_error));
            }
        }
    };

    /**
     * Any network or HTTP failure shows the generic communication error and brings OK back so the
     * user can retry.
     */
    private final Response.ErrorListener errorListener = new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            progressBar.setVisibility(View.GONE);
            okText.setVisibility(View.VISIBLE);
            showError(getString(R.string.comm_generic_error));
        }
    };

    /**
     * Restarts the auto-hide: removing the pending hideResultTask first means an error shown 5 s
     * after another stays visible the full 7000 ms instead of vanishing after 2 s.
     */
    private void showError(String error) {
        resultText.setText(error);
        resultLayout.setVisibility(View.VISIBLE);
        resultLayout.removeCallbacks(hideResultTask);
        resultLayout.postDelayed(hideResultTask, 7000);
    }

    private final Runnable hideResultTask = new Runnable() {
        @Override
        public void run() {
            hideResult();
        }
    };

    /**
     * Cancels a pending error auto-hide so the success text stays up, then schedules dismissal
     * after 6000 ms on a new Handler tied to the calling thread, which is the main thread because
     * Volley delivers responses there by default.
     */
    private void showMessage(String msg) {
        resultLayout.removeCallbacks(hideResultTask);
        resultText.setText(msg);
        resultLayout.setVisibility(View.VISIBLE);
        new Handler().postDelayed(dismissTask, 6000);
    }

    private final Runnable dismissTask = new Runnable() {
        @Override
        public void run() {
            SendActivationDialog.this.dismiss();
        }
    };
}
