/*
 * Runs the checkout step where the user picks gifts, optionally paid with gift points, before
 * moving on to CheckOutActivity. Each onResume calls loadOrder, which shows a cancelable progress
 * dialog and queues an order request. orderListener then opens an address or phone dialog, ends
 * the session, or passes the response to applyOrderResponse, which fills the totals, rebuilds the
 * gift tabs and reveals the continue button. Picking a gift posts it through addToCart, or for
 * products with attributes opens AttributeSelectionActivity with request code 1. Both paths end in
 * another loadOrder, and skipReload stops onResume from reloading twice.
 */
package com.symerix.cart.checkout;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.symerix.BaseSymerixActivity;
import com.symerix.MainActivity;
import com.symerix.R;
import com.symerix.catalog.products.product.attributes.AttributeSelectionActivity;
import com.symerix.chat.database.ChatDatabase;
import com.symerix.chat.fbchat.ChatService;
import com.symerix.prefs.AppPreferences;
import com.symerix.utils.animation.ViewAnimator;
import com.symerix.utils.tabs.CustomViewPager;
import com.symerix.utils.tabs.SlidingTabLayout;
import com.symerix.utils.tabs.TabColorizer;
import com.symerix.utils.analytics.AnalyticsTracker;
import com.symerix.volley.HeaderJsonRequest;
import com.symerix.volley.VolleySingleton;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckOutGiftsActivity extends BaseSymerixActivity {
    private final int maxGiftCount = 8, minGiftCount = 5;
    private LinearLayout alertContainer;
    private CustomViewPager viewPager;
    private SlidingTabLayout tabLayout;
    private TextView totalPointsView, deliveryPriceView, totalPriceView;
    TextView continueButton;
    ProgressDialog progressDialog;
    Menu menu;
    AppPreferences cartCounter;
    /**
     * Set in onActivityResult, which Android calls before onResume, so the following onResume
     * skips its own loadOrder; onResume then clears it so later resumes reload.
     */
    private boolean skipReload = false;
    /**
     * Filled from the last successful order response and sent to analytics when the user
     * continues; both start empty.
     */
    String consumedGiftPoints = "", totalPrice = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkout_gifts);

        // App bar
        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle(getString(R.string.checkout_gifts_title));

        cartCounter = new AppPreferences(this);

        alertContainer = (LinearLayout) findViewById(R.id.layout_alert_container_gift);

        continueButton = (TextView) findViewById(R.id.tv_checkout_gifts_continue);
        // Hidden until an order load succeeds, so the user cannot continue before the totals and
        // gifts are shown.
        continueButton.setVisibility(View.GONE);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Analytics failures are swallowed so they never block moving on to the next
                // checkout step.
                try {
                    AnalyticsTracker.getInstance(CheckOutGiftsActivity.this).logGiftsOnCheckout(consumedGiftPoints, totalPrice);
                } catch (Exception e) {
                }

                Intent intent = new Intent().setClass(CheckOutGiftsActivity.this, CheckOutActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
            }
        });
        totalPointsView = (TextView) findViewById(R.id.tv_checkout_gifts_total_points);
        deliveryPriceView = (TextView) findViewById(R.id.tv_checkout_gifts_delivery_price);
        totalPriceView = (TextView) findViewById(R.id.tv_checkout_gifts_total_price);
        viewPager = (CustomViewPager) findViewById(R.id.checkout_gifts_viewpager);
        tabLayout = (SlidingTabLayout) findViewById(R.id.checkout_gifts_sliding_tabs);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!skipReload)
            loadOrder();
        skipReload = false;
    }

    @Override
    public void onBackPressed() {
        // Back closes this step with the reverse horizontal animation instead of the default
        // transition.
        finish();
        overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Kept so updateCartBadge can refresh the cart icon after gifts are added.
        this.menu = menu;

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // Both the up arrow and the cart icon close this step and return to the previous
            // screen with the reverse animation.
            case android.R.id.home:
            case R.id.action_cart:
                finish();
                overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the one used when the gift listener launches
        // AttributeSelectionActivity.
        if (requestCode == 1) {
            skipReload = true;
            if (resultCode == RESULT_OK) {
                // The returned quantity replaces the stored cart count rather than adding to it,
                // and a missing extra counts as 1. A canceled result reloads nothing, since
                // skipReload is already set.
                int numItems = data.getIntExtra("quantity", 1);
                cartCounter.setCartNumItems(numItems);
                updateCartBadge(menu, true);
                loadOrder();
            }
        }
    }

    private void setTotals(String points, String delivery, String price) {
        totalPointsView.setText(points);
        deliveryPriceView.setText(delivery);
        totalPriceView.setText(price);
    }

    private void showGifts(JSONArray giftsArray) {
        ArrayList<GiftCategory> categories = new ArrayList<GiftCategory>();
        // Each JSON object becomes one GiftCategory, and each category becomes a tab in the pager.
        for (int i = 0; i < giftsArray.length(); i++) {
            GiftCategory category = GiftCategory.fromJson(giftsArray.optJSONObject(i));
            categories.add(category);
        }
        GiftCategoryPagerAdapter adapter =
                new GiftCategoryPagerAdapter(this,
                        new GiftActionListener() {
                            @Override
                            public void onGiftAction(
                                    GiftItem target,
                                    boolean hasAttributes,
                                    boolean fromPoints
                            ) {
                                // Products with attributes need a variant chosen first, so they go
                                // to AttributeSelectionActivity with the gift's points and the
                                // payment mode, and the result arrives in onActivityResult. All
                                // other gifts are added at once.
                                if (hasAttributes) {
                                    Intent intent = new Intent().setClass(CheckOutGiftsActivity.this, AttributeSelectionActivity.class);
                                    intent.putExtra("product", target.getProduct());
                                    intent.putExtra("is_from_gifts", true);
                                    intent.putExtra("use_points", fromPoints);
                                    intent.putExtra("points", target.getPoints());
                                    startActivityForResult(intent, 1);
                                    overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
                                } else {
                                    addToCart(target.getProduct().getId(), fromPoints);
                                }
                            }
                        });
        adapter.setCategories(categories);
        // A new adapter is built on each order load, so the tabs reflect the latest response.
        viewPager.setAdapter(adapter);

        // Setup the sliding tabs
        tabLayout.setDistributeEvenly(true);
        tabLayout.setSelectedTextColor(getResources().getColor(R.color.Pink1));
        tabLayout.setCustomTabColorizer(new TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return getResources().getColor(R.color.Pink6);
            }
        });
        tabLayout.setViewPager(viewPager);
    }

    private void showFlashMessages(JSONObject response) throws JSONException {
        // Entries from flash and then flash_warning are merged into one array in that order;
        // either key may be absent.
        JSONArray flashMessagesArray = new JSONArray();

        if (response.optJSONArray("flash") != null) {
            for (int i = 0; i < response.optJSONArray("flash").length(); i++)
                flashMessagesArray.put(response.optJSONArray("flash").get(i));
        }

        if (response.optJSONArray("flash_warning") != null) {
            for (int i = 0; i < response.optJSONArray("flash_warning").length(); i++)
                flashMessagesArray.put(response.optJSONArray("flash_warning").get(i));
        }

        // When there are no messages the container is left untouched, so alerts from an earlier
        // load stay visible.
        if (flashMessagesArray.length() > 0)
            showAlerts(flashMessagesArray);
    }

    private void showAlerts(JSONArray alertArray) {
        alertContainer.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(this);

        for (int i = 0; i < alertArray.length(); i++) {
            // Empty entries are skipped rather than shown as blank alerts.
            if (alertArray.optString(i) == null || alertArray.optString(i).matches(""))
                continue;

            final LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.alert_flash, null, false);

            ImageView close = (ImageView) layout.findViewById(R.id.img_alert_flash_close);
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewAnimator.collapse(layout, 5L);
                }
            });
            TextView text = (TextView) layout.findViewById(R.id.tv_alert_flash);
            // Messages are rendered as HTML, so markup in the server text is formatted.
            text.setText(Html.fromHtml(alertArray.optString(i)));
            alertContainer.addView(layout);
            // The expand animation needs the measured height, which is only known after layout.
            // The listener removes itself so it runs once per alert, using the older method name
            // below API 16.
            layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    ViewAnimator.expand(layout, layout.getHeight(), 8L);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            });
        }
    }

    void showProgress(String message) {
        // Each call builds a new dialog and replaces the reference, so the listeners dismiss only
        // the most recent one.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(true);
        // Canceling the dialog, for example with the back key, finishes the activity, so the user
        // cannot abandon a load and stay on this screen.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
                overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
            }
        });
        progressDialog.show();
    }

    // Listeners for the order and add-to-cart requests
    private final Response.Listener<JSONObject> orderListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            // Every listener dismisses the progress dialog first, whether or not the response is
            // usable.
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            try {
                // When the result object has error set, the code picks a branch: -3 asks for an
                // address and -4 for a phone number. Codes -1 and -5 wipe the session and go to
                // MainActivity, yet the description toast is still shown. Any exception, including
                // a missing result object, falls to the generic error toast.
                if (response.optJSONObject("result").optBoolean("error")) {
                    String errorCode = response.optJSONObject("result").optString("code");
                    if (errorCode.matches("-3")) {
                        FragmentManager fm = getSupportFragmentManager();
                        AddAddressDialog dialog = AddAddressDialog.newInstance(response.optJSONObject("result").optString("description"));
                        dialog.show(fm, "fragment_add_address");
                    } else if (errorCode.matches("-4")) {
                        FragmentManager fm = getSupportFragmentManager();
                        AddPhoneDialog dialog = AddPhoneDialog.newInstance(response.optJSONObject("result").optString("description"));
                        dialog.show(fm, "fragment_add_phone");
                    } else {
                        if (response.optJSONObject("result").optInt("code") == -1 || response.optJSONObject("result").optInt("code") == -5)
                            clearSessionAndExit();
                        showToast(response.optJSONObject("result").optString("description"));
                    }
                } else {
                    JSONObject dataObject = response.optJSONObject("response");
                    // applyOrderResponse runs first, so a JSON error in the totals also skips the
                    // alerts and the continue button.
                    applyOrderResponse(dataObject);
                    showFlashMessages(dataObject);

                    com.symerix.analytics.AnalyticsTracker.trackCheckoutStep(CheckOutGiftsActivity.this, 1, "");
                    // Reached only after the whole response parsed, which is what allows moving
                    // on.
                    continueButton.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                showToast(getString(R.string.comm_generic_error));
            }
        }
    };

    /**
     * Network or server failures only show a generic toast; the screen stays as it was, with the
     * continue button still hidden if no load has succeeded yet.
     */
    private final Response.ErrorListener orderErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            showToast(getString(R.string.comm_generic_error));
        }
    };

    private final Response.Listener<JSONObject> addListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            try {
                if (response.optJSONObject("result").optBoolean("error")) {
                    showToast(response.optJSONObject("result").optString("description"));

                    if (response.optJSONObject("result").optInt("code") == -1 || response.optJSONObject("result").optInt("code") == -5)
                        clearSessionAndExit();
                } else {
                    // On success the stored cart count goes up by one, matching the single unit
                    // buildCartItem sends. The order is then reloaded so totals and gift points
                    // reflect the new item.
                    int numItems = cartCounter.getCartNumItems() + 1;
                    cartCounter.setCartNumItems(numItems);
                    updateCartBadge(menu, true);
                    loadOrder();
                }
            } catch (Exception e) {
                showToast(getString(R.string.comm_generic_error));
            }
        }
    };

    private final Response.ErrorListener addErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            showToast(getString(R.string.comm_generic_error));
        }
    };

    void loadOrder() {
        // The progress dialog is shown first and dismissed by whichever listener runs.
        showProgress(getString(R.string.checkout_gifts_loading));

        HeaderJsonRequest request = new HeaderJsonRequest(
                this,
                0,
                "https://api.store.example/v2/wsorder/order",
                null,
                null,
                orderListener,
                orderErrorListener
        );

        VolleySingleton.getInstance(this).getRequestQueue().add(request);
    }

    private void applyOrderResponse(JSONObject response) throws JSONException {
        // The shared CheckoutManager instance is updated with the cart items, using the euro sign
        // as currency, and with the totalization entries.
        CheckoutManager.getInstance().parseCartItems(response.optJSONArray("cart"), "€");
        CheckoutManager.getInstance().parseGifts(response.optJSONArray("totalization"));

        String totalPoints = response.optString("available_gift_points");
        String deliveryPrice = "";
        consumedGiftPoints = response.optString("consumed_gift_points");
        // Reset so a response without a total entry leaves it empty rather than stale.
        totalPrice = "";
        JSONObject totalization;
        JSONArray totalizationArray = response.optJSONArray("totalization");
        // Each totalization entry is checked for is_delivery first, then is_total, so an entry
        // with both counts as delivery, and a later match overwrites an earlier one. Example:
        // value 3.95 with currency € becomes 3.95€. getBoolean and getString throw if a key is
        // missing, which ends the whole parse.
        for (int i = 0; i < totalizationArray.length(); i++) {
            totalization = totalizationArray.optJSONObject(i);
            if (totalization != null) {
                if (totalization.getBoolean("is_delivery"))
                    deliveryPrice = String.format("%s%s", totalization.getString("value"), totalization.optString("currency"));
                else if (totalization.getBoolean("is_total"))
                    totalPrice = String.format("%s%s", totalization.getString("value"), totalization.optString("currency"));
            }
        }
        setTotals(totalPoints, deliveryPrice, totalPrice);
        showGifts(response.optJSONArray("gifts"));
    }

    final void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Builds the cart request body for one unit of a product with no attribute and not from the
     * outlet, where is_gift carries whether it is paid with points. A JSONException is only
     * printed, and the object comes back with the fields set so far.
     */
    private JSONObject buildCartItem(String itemId, boolean fromPoints) {
        JSONObject result = new JSONObject();

        try {
            result.put("product_id", itemId);
            result.put("attribute_id", "");
            result.put("attribute_desc", "");
            result.put("units", 1);
            result.put("is_outlet", false);
            result.put("is_gift", fromPoints);
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }

        return result;
    }

    private void addToCart(String itemId, boolean fromPoints) {
        showProgress(getString(R.string.checkout_gifts_adding));

        JSONObject cartItemJsonObject = buildCartItem(itemId, fromPoints);
        HeaderJsonRequest request = new HeaderJsonRequest(
                this,
                1,
                "https://api.store.example/v1/wscart/cart",
                null,
                cartItemJsonObject,
                addListener,
                addErrorListener
        );

        VolleySingleton.getInstance(this).getRequestQueue().add(request);
    }

    /**
     * Ends the user's session: clears the AppPreferences store, stops the chat service, deletes
     * all chat database rows, then starts MainActivity on a cleared stack and finishes this
     * activity. The listeners call it for result codes -1 and -5.
     */
    public void clearSessionAndExit() {
        cartCounter.clear();

        final Intent intent = new Intent(getApplicationContext(), ChatService.class);
        // A failure to stop the service is only printed, so the rest of the cleanup still runs.
        try {
            stopService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ChatDatabase database = new ChatDatabase(this);
        database.open();
        database.deleteAll();
        database.close();

        Intent intentActivity = new Intent().setClass(this, MainActivity.class);
        // CLEAR_TOP with NEW_TASK removes the activities above MainActivity, so back does not
        // return into checkout.
        intentActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intentActivity);
        finish();
    }
}
