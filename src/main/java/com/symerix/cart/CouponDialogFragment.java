/*
 * Dialog that applies a coupon code. OK sends the code to the server, and the reply shows a
 * message in a result area. On success it notifies the host activity and closes the dialog after 2
 * s. Sending hides OK and shows the spinner until the response or error listener restores them.
 * couponApplied switches OK from submitting to closing, and delayed tasks hide error messages
 * after 5 s.
 */
package com.symerix.cart;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.symerix.R;
import com.symerix.volley.HeaderJsonRequest;
import com.symerix.volley.VolleySingleton;

import org.json.JSONException;
import org.json.JSONObject;

public class CouponDialogFragment extends DialogFragment {

    EditText couponInput;
    TextView okButton;
    ProgressBar progressBar;
    private TextView resultText;
    private LinearLayout resultLayout;
    private CouponActivationListener activationListener;
    /**
     * Set by CouponResponseListener on success; from then on, OK only dismisses the dialog.
     */
    boolean couponApplied = false;
    private final Response.Listener<JSONObject> responseListener = new CouponResponseListener(this);
    private final Response.ErrorListener errorListener = new CouponErrorListener(this);
    /**
     * Kept as single instances so that removeCallbacks can cancel an earlier post of the same
     * task.
     */
    private final Runnable hideResultTask = new HideResultTask(this);
    private final Runnable dismissTask = new DismissTask(this);

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // re-implemented for transparent background
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Removes the title bar and makes the window transparent so only the layout's own
        // background shows. This is done before the dialog gets content, since window features
        // cannot be requested afterwards.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_coupon, container);

        try {
            // The host must implement CouponActivationListener, otherwise view creation fails with
            // ClassCastException.
            this.activationListener = (CouponActivationListener) getActivity();
        } catch (Exception e) {
            throw new ClassCastException("Calling Activity must implement OnCouponActivationListener");
        }

        couponInput = (EditText) view.findViewById(R.id.et_dialog_coupon);
        progressBar = (ProgressBar) view.findViewById(R.id.pb_dialog_coupon);

        resultText = (TextView) view.findViewById(R.id.tv_dialog_coupon_result);
        resultLayout = (LinearLayout) view.findViewById(R.id.layout_dialog_coupon_result);

        okButton = (TextView) view.findViewById(R.id.tv_dialog_coupon_ok);
        TextView cancelButton = (TextView) view.findViewById(R.id.tv_dialog_coupon_cancel);
        cancelButton.setOnClickListener(new CouponCancelClickListener(this));
        okButton.setOnClickListener(new CouponOkClickListener(this));

        return view;
    }

    /**
     * Sends the code as {"coupon": code} in a POST tagged COUPON.
     */
    void applyCoupon(String coupon) {

        progressBar.setVisibility(View.VISIBLE);
        // Hiding OK prevents a second submit while this request is pending.
        okButton.setVisibility(View.GONE);

        // hide keyboard
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(couponInput.getWindowToken(), 0);

        // Cancels any earlier coupon request that is still queued or running, so only the latest
        // reply reaches the listeners.
        VolleySingleton.getInstance(getActivity()).getRequestQueue().cancelAll("COUPON");

        JSONObject params = new JSONObject();
        try {
            params.put("coupon", coupon);
        } catch (JSONException e) {
            progressBar.setVisibility(View.GONE);
            okButton.setVisibility(View.VISIBLE);
            showError(getString(R.string.comm_unexpected_error));
        }

        HeaderJsonRequest couponRequest = new HeaderJsonRequest(getActivity(),
                Request.Method.POST,
                "https://api.shop.example/v1/wscart/enablecoupon",
                null,
                params,
                responseListener,
                errorListener);

        couponRequest.setTag("COUPON");

        VolleySingleton.getInstance(getActivity()).getRequestQueue().add(couponRequest);

    }

    /**
     * The message hides itself after 5 s. Each call replaces any pending hide task.
     */
    void showError(String msg) {
        resultText.setText(msg);
        resultLayout.setVisibility(View.VISIBLE);
        // Removing the pending task first restarts the timer. For example, errors at 0 s and 3 s
        // keep the message visible until 8 s.
        resultLayout.removeCallbacks(hideResultTask);
        resultLayout.postDelayed(hideResultTask, 5000);
    }

    /**
     * Notifies the host first. Cancelling any pending hide keeps an earlier error timer from
     * blanking the success text before the 2 s dismiss.
     */
    void showSuccess(String msg) {
        activationListener.onCouponActivated();
        resultLayout.removeCallbacks(hideResultTask);
        resultText.setText(msg);
        resultLayout.setVisibility(View.VISIBLE);
        // A new Handler binds to the calling thread's looper, which here is the main thread that
        // delivers Volley replies.
        new Handler().postDelayed(dismissTask, 2000);
    }

    final void hideResult() {
        resultLayout.setVisibility(View.GONE);
    }

}
