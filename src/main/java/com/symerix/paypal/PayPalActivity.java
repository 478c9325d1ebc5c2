package com.symerix.paypal;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.symerix.BaseSymerixActivity;
import com.symerix.R;
import com.symerix.cart.checkout.FinishedErrorActivity;
import com.symerix.cart.checkout.FinishedOKActivity;

import org.json.JSONObject;

/**
 * Stand-in for the PayPal payment step of the checkout (PayPal's service can't be had here), opened
 * by CheckOutActivity with the confirmed order as JSON in the "content" extra. It answers unpaid:
 * paying, cancelling, going back or a missing/unreadable order each lead to FinishedErrorActivity.
 * Only test code may set {@link #paid}, and then paying leads to FinishedOKActivity.
 */
public class PayPalActivity extends BaseSymerixActivity {

    /** Whether paying succeeds; false here, set by tests alone. */
    public static boolean paid = false;

    JSONObject order;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paypal);

        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(getString(R.string.purchase_title));
        actionBar.setSubtitle(getString(R.string.paypal_title));

        try {
            order = new JSONObject(getIntent().getStringExtra("content"));
        } catch (Exception e) {
            showFinished(false);
            return;
        }

        ((TextView) findViewById(R.id.tv_paypal_order)).setText(getString(R.string.paypal_order, order.optString("order_number")));

        findViewById(R.id.btn_paypal_pay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFinished(paid);
            }
        });
        findViewById(R.id.btn_paypal_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFinished(false);
            }
        });
    }

    @Override
    public void onBackPressed() {
        showFinished(false);
    }

    void showFinished(boolean isOk) {
        Intent intent = new Intent().setClass(this, isOk ? FinishedOKActivity.class : FinishedErrorActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
        finish();
    }
}
