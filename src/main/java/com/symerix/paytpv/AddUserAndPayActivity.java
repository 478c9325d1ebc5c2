/*
 * Takes a card from a form, registers it through PayTpvManager, then submits the order with the
 * card's user id and token attached to the order payload. The payload, parent module id and total
 * arrive as intent extras. The pay button starts addUserInfo, and this activity, set as card
 * listener, gets onSuccess or onError2. onSuccess runs submitOrder, whose Volley response either
 * removes the temporary user or saves its token, then opens the result screen. cardInfo,
 * paymentPayload, progressDialog and the layout's save choice are shared state read across these
 * steps, so they must be set before the callbacks arrive.
 */
package com.symerix.paytpv;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.symerix.BaseSymerixActivity;
import com.symerix.R;
import com.symerix.analytics.AnalyticsTracker;
import com.symerix.cart.checkout.FinishedErrorActivity;
import com.symerix.cart.checkout.FinishedOKActivity;
import com.symerix.utils.font.TypefaceCache;
import com.symerix.volley.HeaderJsonRequest;
import com.symerix.volley.VolleySingleton;

import org.json.JSONException;
import org.json.JSONObject;

public class AddUserAndPayActivity extends BaseSymerixActivity implements PayTpvCallback {
    /**
     * Both are copied from the intent extras; totalPrice is shown on screen and also sent to
     * analytics in submitOrder.
     */
    String parentModuleId, totalPrice;
    CreditCardLayout creditCardLayout;
    TextView payButton;
    /**
     * Parsed from the "payload" extra; submitOrder adds "payment_module_id" to it before sending
     * it as the order body.
     */
    JSONObject paymentPayload;
    /**
     * Replaced by each showProgressDialog call, so the callbacks only dismiss the most recent
     * dialog.
     */
    ProgressDialog progressDialog;
    /**
     * Kept from the click so tokenizeAndSaveCard can send the same card after the order succeeds.
     */
    CardData cardInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set view for this Activity
        setContentView(R.layout.activity_paytpv_add_user_and_pay);

        // Set ToolBar
        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle(getString(R.string.card_pay_title));

        // Get extras and manage incorrect/missing ones
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // All three extras are required; a missing key, a missing bundle or a payload that
            // fails to parse as JSON calls finish().
            if (extras.containsKey("payload") && extras.containsKey("parent_module_id") && extras.containsKey("total_price")) {
                try {
                    paymentPayload = new JSONObject(extras.getString("payload"));
                    parentModuleId = extras.getString("parent_module_id");
                    totalPrice = extras.getString("total_price");
                } catch (Exception e) {
                    finish();
                }
            } else finish();
        } else finish();

        // Bind title
        TextView tvTitle = ((TextView) findViewById(R.id.tv_paytpv_pay_credit_card_title));
        tvTitle.setTypeface(TypefaceCache.getTypeface("opensans_bold.ttf", this), 0);

        // Bind total
        TextView tvTotal = ((TextView) findViewById(R.id.tv_paytpv_pay_credit_card_total));
        tvTotal.setText(totalPrice);
        tvTotal.setTypeface(TypefaceCache.getTypeface("helvetica_neue_bold.otf", this), 0);

        // Set custom layout
        creditCardLayout = (CreditCardLayout) findViewById(R.id.layout_paytpv_pay_credit_card);
        // shouldSaveCard() on this layout is read again when the card is registered, after the
        // order response, on a request error and when opening the success screen.
        creditCardLayout.setSavable(true);

        // Set and bind pay button
        payButton = (TextView) findViewById(R.id.btn_paytpv_pay);
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Get credit card information
                cardInfo = creditCardLayout.getCardData();

                // Process payment if card is valid
                if (cardInfo != null) {
                    PayTpvManager payTpvManager = new PayTpvManager(AddUserAndPayActivity.this);
                    // Routes the registration result to onSuccess or onError2 on this activity.
                    payTpvManager.setCardListener(AddUserAndPayActivity.this);
                    showProgressDialog(getString(R.string.card_paying));
                    // The save choice is passed along with the card; the order itself is only sent
                    // from onSuccess.
                    payTpvManager.addUserInfo(creditCardLayout.shouldSaveCard(), cardInfo);
                }
            }
        });

    }

    /**
     * Each call builds a new non-cancelable dialog and overwrites the field, so an earlier dialog
     * must be dismissed first, as onSuccess does before submitOrder.
     */
    void showProgressDialog(String message) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
                overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
            }
        });
        progressDialog.show();
    }

    @Override
    public void onBackPressed() {
        // Back, like the toolbar home button, closes the screen with the reverse fade animation.
        finish();
        overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Cart and chat actions from the shared menu are hidden on this screen.
        menu.findItem(R.id.action_cart).setVisible(false);
        menu.findItem(R.id.action_chat).setVisible(false);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
                break;
            default:
                break;
        }
        // Home is still passed to the superclass after this activity has finished.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The registration dialog is dismissed before submitOrder opens the order dialog in the same
     * field.
     */
    @Override
    public void onSuccess(final String idUser, final String tokenUser) {
        // Dismiss task dialog
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();

        // Process order
        submitOrder(idUser, tokenUser);
    }

    /**
     * Registration failed, so no order is sent; the description is shown and the activity stays
     * open for another attempt.
     */
    @Override
    public void onError2(int errorCode, final String errorDescription) {
        // Dismiss task dialog
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();

        Toast.makeText(this,errorDescription,Toast.LENGTH_SHORT).show();
    }

    private void submitOrder(final String idUser, final String tokenUser) {
        // Show progress dialog
        showProgressDialog(getString(R.string.checkout_confirm));

        // Add payment module information to payment payload
        try {
            // The module id joins three parts with dashes, e.g. parentModuleId "7", idUser "123",
            // tokenUser "abc" gives "7-123-abc". If put throws, the key is left unset and the
            // request is still sent.
            paymentPayload.put("payment_module_id", parentModuleId + "-" + idUser + "-" + tokenUser);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Add initiated payment
        try {
            // Analytics errors are swallowed so they cannot stop the order request.
            com.symerix.utils.analytics.AnalyticsTracker.getInstance(AddUserAndPayActivity.this)
                    .logInitiatedPayment(paymentPayload.optString("payment_module_id"), totalPrice);
        } catch (Exception e) {
        }

        // Submit order using ws_order to perform the request
        HeaderJsonRequest submitRequest = new HeaderJsonRequest(this, 2, "https://api.store.example/v2/wsorder/order", null, paymentPayload
                , new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Dismiss progress dialog
                if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();

                // A missing "result" or "response" object makes a chained call throw; the catch
                // below then shows a generic error toast and no result screen opens.
                try {
                    // Order rejected: show the description and discard the temporary card
                    if (response.optJSONObject("result").optBoolean("error")) {
                        // A rejected order removes the registered user whether or not the user
                        // chose to save the card.
                        showToast(response.optJSONObject("result").optString("description"));

                        tokenizeCard(idUser, tokenUser);
                    } else {
                        // Save the card token if requested, otherwise discard it
                        if (creditCardLayout.shouldSaveCard()) tokenizeAndSaveCard(idUser, tokenUser);
                        else tokenizeCard(idUser, tokenUser);

                        // Get receipt order info
                        JSONObject orderInfo = response.optJSONObject("response");

                        // Get payment status
                        boolean paid = orderInfo.optBoolean("complete");

                        // Add complete checkout
                        try {
                            com.symerix.utils.analytics.AnalyticsTracker.getInstance(AddUserAndPayActivity.this)
                                    .logCheckoutCompleted(paid);
                        } catch (Exception e) {
                        }

                        if (paid) {
                            String orderId = orderInfo.optString("order_number");
                            // A purchase is tracked only for paid orders, keyed by "order_number".
                            AnalyticsTracker.trackPurchase(AddUserAndPayActivity.this, orderId);
                            openResultScreen(true);
                        } else openResultScreen(false);
                    }
                } catch (Exception e) {
                    showToast(getString(R.string.comm_unexpected_error));
                }
            }
        }
                , new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Discard the temporary card unless the user chose to save it
                if (!creditCardLayout.shouldSaveCard()) tokenizeCard(idUser, tokenUser);

                // Dismiss progress dialog
                if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();

                // Show error message to user
                showToast(getString(R.string.comm_generic_error));
            }
        });
        // The request goes on the shared Volley queue; Volley delivers the listeners on the main
        // thread, so they can touch views and dialogs.
        VolleySingleton.getInstance(this).getRequestQueue().add(submitRequest);
    }

    /**
     * Both outcomes finish this activity after starting the result screen; the success screen gets
     * "card_saved" true only when the user chose to save the card.
     */
    void openResultScreen(boolean positive) {
        // Start success/fail activity
        if (positive) {
            Intent intent = new Intent().setClass(this, FinishedOKActivity.class);
            if (creditCardLayout.shouldSaveCard()) {
                Bundle extras = new Bundle();
                extras.putBoolean("card_saved", true);
                intent.putExtras(extras);
            }
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
            finish();
        } else {
            startActivity(new Intent().setClass(this, FinishedErrorActivity.class));
            overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
            finish();
        }
    }

    final void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    /**
     * A new manager is created for each call and removeUser is given the pair from registration;
     * its outcome is not observed here.
     */
    final void tokenizeCard(String idUser, String tokenUser) {
        // Request temporary card tokenization to be removed
        final PayTpvManager manager = new PayTpvManager(AddUserAndPayActivity.this);
        manager.removeUser(idUser, tokenUser);
    }

    /**
     * Sends the card captured at click time together with the registered pair to addToken.
     */
    final void tokenizeAndSaveCard(String idUser, String tokenUser) {
        final PayTpvManager manager = new PayTpvManager(AddUserAndPayActivity.this);
        manager.addToken(idUser, tokenUser, cardInfo);
    }
}
