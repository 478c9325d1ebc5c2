/*
 * Robolectric tests of the checkout, from the gifts step through the order choices and
 * confirmation to the result screens, the card page, new and stored cards, and PayPal. Each test
 * starts the test server, then seeds a logged-in cart and a payment choice through ShopCalls. It
 * opens an activity and waits with waitShown and waitIdle before clicking. Assertions follow the
 * intents each screen starts, through TestHost.nextStarted, and read the server's copy of cart,
 * order and cards back. Whether payments end paid depends on TestHost.paymentsPaid, switched on
 * only by the tests that need it.
 */
package com.symerix.cart.checkout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.symerix.AppTestRunner;
import com.symerix.MainActivity;
import com.symerix.R;
import com.symerix.TestHost;
import com.symerix.cart.ShopCalls;
import com.symerix.catalog.products.product.attributes.AttributeSelectionActivity;
import com.symerix.paypal.PayPalActivity;
import com.symerix.prefs.AppPreferences;

import java.net.URLDecoder;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The checkout: gifts step, choices, confirm and its result screens, card page and PayPal. */
@RunWith(AppTestRunner.class)
public class CheckoutTest {

    /**
     * One endpoint serves both reading the order (GET) and setting its choices (PUT).
     */
    static final String ORDER = "https://api.shop.example/v2/wsorder/order";

    @Before
    public void server() throws Exception {
        // Only the server is started here; the log-in is left to each test because one of them
        // begins as a guest.
        TestHost.startServer();
    }

    static void anaWithCart(String product, int units) throws Exception {
        // Logs in, empties the cart, then adds one product, so each test starts from a single
        // known line.
        TestHost.logIn();
        ShopCalls.emptyCart();
        ShopCalls.add(product, units, null);
    }

    static <T extends Activity> T open(Class<T> type) throws Exception {
        return TestHost.open(new Intent(RuntimeEnvironment.getApplication(), type));
    }

    static void waitShown(final View v) throws Exception {
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only VISIBLE counts; INVISIBLE and GONE both keep the wait going.
                return v.getVisibility() == View.VISIBLE;
            }
        });
    }

    static CheckOutActivity openCheckout() throws Exception {
        final CheckOutActivity co = open(CheckOutActivity.class);
        // The continue button showing marks the first bind; waitIdle then covers any request still
        // running behind the progress dialog.
        waitShown(co.continueButton);
        waitIdle(co);
        return co;
    }

    static void waitIdle(final CheckOutActivity co) throws Exception {
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A null dialog means none was ever shown, which counts as idle.
                return co.progressDialog == null || !co.progressDialog.isShowing();
            }
        });
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The label + value rows of the checkout totals. */
    static String totals(Activity a) {
        // Each row adds "label=value;", so a row with value "3,95 €" adds "=3,95 €;" and
        // contains("=3,95 €") matches it whatever its label.
        StringBuilder b = new StringBuilder();
        ViewGroup rows = (ViewGroup) a.findViewById(R.id.layout_checkout_totals);
        for (int i = 0; i < rows.getChildCount(); i++) {
            b.append(((TextView) rows.getChildAt(i).findViewById(R.id.tv_order_total_desc)).getText()).append('=')
                    .append(((TextView) rows.getChildAt(i).findViewById(R.id.tv_order_total_value)).getText()).append(';');
        }
        return b.toString();
    }

    @Test
    public void giftsStepShowsPointsAndTabsAddsAGiftAndGoesOn() throws Exception {
        anaWithCart("1001", 2);
        JSONObject order = ShopCalls.call(0, ORDER, null).optJSONObject("response");
        final CheckOutGiftsActivity gifts = open(CheckOutGiftsActivity.class);
        waitShown(gifts.continueButton);
        // The points shown must equal the order's available_gift_points as the server sent it.
        assertEquals(order.optString("available_gift_points"), text(gifts, R.id.tv_checkout_gifts_total_points));
        assertTrue(text(gifts, R.id.tv_checkout_gifts_total_price).endsWith("€"));
        ViewPager pager = (ViewPager) gifts.findViewById(R.id.checkout_gifts_viewpager);
        assertEquals(2, pager.getAdapter().getCount());
        // instantiateItem builds the first tab's page without laying out the pager.
        View page = (View) pager.getAdapter().instantiateItem(pager, 0);
        ListView list = (ListView) page.findViewById(R.id.lv_checkout_gifts);
        list.getAdapter().getView(0, null, list).findViewById(R.id.tv_row_checkout_gift_points).performClick();
        final int before = Integer.parseInt(order.optString("available_gift_points"));
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Taking the first gift costs 100 points, so the shown total must drop by exactly
                // that.
                return String.valueOf(before - 100).equals(text(gifts, R.id.tv_checkout_gifts_total_points));
            }
        });
        JSONArray lines = ShopCalls.call(0, "https://api.shop.example/v1/wscart/cart", null).optJSONObject("response").optJSONArray("cart");
        // The gift becomes the cart's second line, flagged is_gift.
        assertTrue(lines.optJSONObject(1).optBoolean("is_gift"));
        // a gift with options opens the option screen, paid with points
        list.getAdapter().getView(2, null, list).findViewById(R.id.tv_row_checkout_gift_points).performClick();
        Intent options = TestHost.nextStarted(gifts);
        assertEquals(AttributeSelectionActivity.class.getName(), options.getComponent().getClassName());
        // Both extras must be set, so the option screen knows the gift comes from this step and is
        // paid with points.
        assertTrue(options.getBooleanExtra("is_from_gifts", false) && options.getBooleanExtra("use_points", false));
        gifts.continueButton.performClick();
        assertEquals(CheckOutActivity.class.getName(), TestHost.nextStarted(gifts).getComponent().getClassName());
    }

    @Test
    public void replyCodesAskForAnAddressAPhoneOrALogIn() throws Exception {
        // -1: a guest's session has no customer
        CheckOutGiftsActivity gifts = open(CheckOutGiftsActivity.class);
        // Without a customer the gifts step starts the main screen and finishes itself.
        assertEquals(MainActivity.class.getName(), TestHost.nextStarted(gifts).getComponent().getClassName());
        assertTrue(gifts.isFinishing());
        // -3: Luis keeps no address
        TestHost.logIn("luis@mail.example", "secret2");
        // The second account's cart is emptied and seeded like the first one's, so only the
        // missing address differs.
        ShopCalls.emptyCart();
        ShopCalls.add("1004", 1, null);
        final CheckOutGiftsActivity luis = open(CheckOutGiftsActivity.class);
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return luis.getSupportFragmentManager().findFragmentByTag("fragment_add_address") != null;
            }
        });
        // -4: Ana without a telephone
        anaWithCart("1004", 1);
        JSONObject data = ShopCalls.call(0, "https://api.shop.example/v1/wscustomer/data", null).optJSONObject("response");
        // The telephone is blanked on a copy, so data keeps the original values for the restore.
        ShopCalls.call(2, "https://api.shop.example/v1/wscustomer/data", new JSONObject(data.toString()).put("telephone", ""));
        try {
            final CheckOutActivity co = open(CheckOutActivity.class);
            TestHost.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return co.getSupportFragmentManager().findFragmentByTag("fragment_add_phone") != null;
                }
            });
        } finally {
            // The finally block puts the customer data back even if the wait fails, so later tests
            // keep a telephone.
            ShopCalls.call(2, "https://api.shop.example/v1/wscustomer/data", data);
        }
    }

    /** A failed address call shows the error once and binds no order without the address list. */
    @Test
    public void aFailedAddressCallShowsTheErrorAndLoadsNoOrder() throws Exception {
        anaWithCart("1004", 1);
        int toasts = ShadowToast.shownToastCount();
        // Only the next request to the addresses path fails, so the rest of the checkout's calls
        // go through.
        TestHost.failNext("/v1/wscustomer/addresses");
        final CheckOutActivity co = open(CheckOutActivity.class);
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The count before opening is kept, so only toasts from this checkout are counted.
                return ShadowToast.shownToastCount() > toasts;
            }
        });
        waitIdle(co);
        assertEquals(co.getString(R.string.comm_generic_error), ShadowToast.getTextOfLatestToast());
        // Exactly one new toast, so the failure is reported once.
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertNull(co.orderData);
    }

    @Test
    public void eachChoicePutsTheOrderAndRedrawsIt() throws Exception {
        anaWithCart("1004", 1);
        // Presets shipping and address, and the next call cancels the VIP discount, so the first
        // totals are known and carry no VIP row.
        ShopCalls.call(2, ORDER, new JSONObject().put("shipping_method_id", "std").put("address_book_id", "1101"));
        ShopCalls.call(0, "https://api.shop.example/v1/wscart/cart/cancelvipcarddiscount", null);
        final CheckOutActivity co = openCheckout();
        LinearLayout addresses = (LinearLayout) co.findViewById(R.id.layout_address_selection_container);
        assertEquals(2, addresses.getChildCount());
        LinearLayout shippings = (LinearLayout) co.findViewById(R.id.layout_shipping_selection_container);
        assertEquals(2, shippings.getChildCount());
        // The totals string is passed as the message, so a failure shows every row.
        assertTrue(totals(co), totals(co).contains("=3,95 €"));
        shippings.getChildAt(1).findViewById(R.id.layout_row_shipping_method_select).performClick();
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return totals(co).contains("=6,95 €");
            }
        });
        // Each choice waits for idle before the next click, so the next click comes after the
        // previous reply has been bound.
        waitIdle(co);
        addresses.getChildAt(1).findViewById(R.id.layout_row_address_select).performClick();
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The order is redrawn from the server's reply, so orderData reflects the address
                // chosen in the second row.
                return "1102".equals(co.orderData.optString("address_book_id"));
            }
        });
        waitIdle(co);
        LinearLayout payments = (LinearLayout) co.findViewById(R.id.layout_payment_selection_container);
        assertEquals(4, payments.getChildCount());
        payments.getChildAt(0).findViewById(R.id.layout_row_payment_method_select).performClick();
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "transfer".equals(co.orderData.optString("payment_module_id"));
            }
        });
        waitIdle(co);
        assertEquals(View.VISIBLE, co.findViewById(R.id.cardview_vipcard_use_checkout).getVisibility());
        ((Switch) co.findViewById(R.id.switch_layout_vda)).setChecked(true);
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Turning the switch on adds a VIP card row with a negative value; turning it off
                // removes it.
                return totals(co).contains("VIP card=-");
            }
        });
        waitIdle(co);
        ((Switch) co.findViewById(R.id.switch_layout_vda)).setChecked(false);
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !totals(co).contains("VIP card");
            }
        });
        assertNotNull(co.findViewById(R.id.et_layout_comments));
    }

    @Test
    public void confirmByTransferEndsOkWithTheOrderAndEmptiesTheCart() throws Exception {
        anaWithCart("1004", 1);
        ShopCalls.choosePayment("transfer");
        CheckOutActivity co = openCheckout();
        co.continueButton.performClick();
        // Confirming a transfer goes straight to the OK screen with no payment page.
        Intent ok = TestHost.nextStarted(co);
        assertEquals(FinishedOKActivity.class.getName(), ok.getComponent().getClassName());
        Activity done = TestHost.open(ok);
        assertEquals(View.VISIBLE, done.findViewById(R.id.layout_checkout_ok_transfer).getVisibility());
        // orderNumber is a static field of the checkout, read back here from the order just
        // confirmed.
        assertTrue(text(done, R.id.tv_checkout_ok_transfer_footer).contains(CheckOutActivity.orderNumber));
        assertTrue(text(done, R.id.tv_checkout_ok_transfer_iban).contains("ES91"));
        assertEquals(0, new AppPreferences(done).getCartNumItems());
        // Both the stored count and the server's cart are empty after the order.
        assertEquals(0, ShopCalls.call(0, "https://api.shop.example/v1/wscart/cart", null).optJSONObject("response").optJSONArray("cart").length());
        JSONArray orders = ShopCalls.call(0, "https://api.shop.example/v1/wscustomer/customer-orders", null).optJSONObject("response").optJSONArray("orders");
        // The newest order comes first in the customer's list.
        assertEquals(CheckOutActivity.orderNumber, orders.optJSONObject(0).optString("order_id"));
    }

    @Test
    public void anIncompleteOrderShowsItsAlerts() throws Exception {
        anaWithCart("2001", 3);
        ShopCalls.choosePayment("cod");
        final CheckOutActivity co = openCheckout();
        final LinearLayout alerts = (LinearLayout) co.findViewById(R.id.layout_alert_container_checkout);
        // Existing alerts are cleared so a count of one can only be the alert from the confirm
        // reply.
        alerts.removeAllViews();
        co.continueButton.performClick();
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return alerts.getChildCount() == 1;
            }
        });
        assertTrue(((TextView) alerts.getChildAt(0).findViewById(R.id.tv_alert_flash)).getText().toString().contains("150"));
        // The alert leaves the checkout open.
        assertFalse(co.isFinishing());
    }

    @Test
    public void cardPageIsPostedAndTheBankSendsBackOkOrError() throws Exception {
        TestHost.paymentsPaid(true);
        anaWithCart("1004", 1);
        ShopCalls.choosePayment("cc");
        CheckOutActivity co = openCheckout();
        co.continueButton.performClick();
        Intent page = TestHost.nextStarted(co);
        assertEquals(SermepaActivity.class.getName(), page.getComponent().getClassName());
        // The intent carries the form as post_data for the card page to post to the shop's
        // cardpage URL.
        assertTrue(page.getStringExtra("post_url").endsWith("/v1/wsorder/cardpage"));
        assertTrue(page.getStringExtra("post_data").contains("Ds_Merchant_Order=" + CheckOutActivity.orderNumber));
        // The same intent is opened twice; only the last path part of the return URL decides
        // between the OK and error screens.
        for (String back : new String[]{"OK", "Error"}) {
            SermepaActivity bank = TestHost.open(page);
            WebView web = (WebView) bank.findViewById(R.id.webView_sermepa);
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.store.example/checkout/" + back);
            Class<?> end = back.equals("OK") ? FinishedOKActivity.class : FinishedErrorActivity.class;
            assertEquals(end.getName(), TestHost.nextStarted(bank).getComponent().getClassName());
        }
    }

    @Test
    public void cardPageSurvivesARotationAndLoadsTheBanksOwnPages() throws Exception {
        anaWithCart("1004", 1);
        ShopCalls.choosePayment("cc");
        CheckOutActivity co = openCheckout();
        co.continueButton.performClick();
        // recreate rebuilds the activity as a configuration change does, so the intent's post data
        // must carry over.
        SermepaActivity bank = Robolectric.buildActivity(SermepaActivity.class, TestHost.nextStarted(co)).setup().recreate().get();
        WebView web = (WebView) bank.findViewById(R.id.webView_sermepa);
        // false means the WebView loads the bank's own pages itself rather than the app taking
        // them over.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://bank.example/3ds/challenge"));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.store.example/checkout/OK");
        assertEquals(FinishedOKActivity.class.getName(), TestHost.nextStarted(bank).getComponent().getClassName());
    }

    /** The bank reads the posted form as application/x-www-form-urlencoded: every field as the shop gave it. */
    @Test
    public void cardPageFormReachesTheBankAsTheShopGaveIt() throws Exception {
        anaWithCart("1004", 1);
        ShopCalls.choosePayment("cc");
        CheckOutActivity co = openCheckout();
        co.continueButton.performClick();
        String posted = TestHost.nextStarted(co).getStringExtra("post_data");
        JSONObject given = ShopCalls.call(0, "https://api.shop.example/v1/wsorder/payment", null).optJSONObject("response").optJSONObject("payment_data");
        JSONObject read = new JSONObject();
        // Split on & and on the first = of each pair, then URL-decode both parts, undoing the form
        // encoding.
        for (String pair : posted.split("&")) {
            read.put(URLDecoder.decode(pair.substring(0, pair.indexOf('=')), "UTF-8"), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
        }
        // The decoded fields must match the shop's payment_data in names and values.
        assertEquals(given.toString(), read.toString());
    }

    @Test
    public void payPalEndsOnTheMatchingScreen() throws Exception {
        anaWithCart("1004", 1);
        ShopCalls.choosePayment("paypal");
        CheckOutActivity co = openCheckout();
        co.continueButton.performClick();
        Intent paypal = TestHost.nextStarted(co);
        assertEquals(PayPalActivity.class.getName(), paypal.getComponent().getClassName());
        // The content extra is JSON, and its order_number must be the order just confirmed.
        assertEquals(CheckOutActivity.orderNumber, new JSONObject(paypal.getStringExtra("content")).optString("order_number"));
        // Switched on only after the checkout, just before the pay button is used.
        TestHost.paymentsPaid(true);
        Activity pay = TestHost.open(paypal);
        pay.findViewById(R.id.btn_paypal_pay).performClick();
        assertEquals(FinishedOKActivity.class.getName(), TestHost.nextStarted(pay).getComponent().getClassName());
        // The same intent is opened again to check the cancel button alone.
        Activity cancel = TestHost.open(paypal);
        cancel.findViewById(R.id.btn_paypal_cancel).performClick();
        assertEquals(FinishedErrorActivity.class.getName(), TestHost.nextStarted(cancel).getComponent().getClassName());
    }

    /** Types a card into the first card form under the root. */
    static void fillCard(View root, String number, String month, String year, String cvv, boolean save) {
        ((TextView) root.findViewById(R.id.et_credit_card_number)).setText(number);
        ((TextView) root.findViewById(R.id.et_credit_card_month)).setText(month);
        ((TextView) root.findViewById(R.id.et_credit_card_year)).setText(year);
        ((TextView) root.findViewById(R.id.et_credit_card_cvv)).setText(cvv);
        ((android.widget.CheckBox) root.findViewById(R.id.cb_credit_card_save)).setChecked(save);
    }

    /**
     * Removing cards first leaves no stored card under the card method, so method 7 means a new
     * card.
     */
    static CheckOutActivity checkoutByNewCard() throws Exception {
        anaWithCart("1004", 1);
        ShopCalls.removeCards();
        ShopCalls.choosePayment("7");
        return openCheckout();
    }

    @Test
    public void newCardIsRefusedWhenInvalidElseRegisteredPaidAndKept() throws Exception {
        TestHost.paymentsPaid(true);
        final CheckOutActivity co = checkoutByNewCard();
        fillCard(co.paymentMethodLayout, "4111111111111112", "12", "30", "123", true);
        co.continueButton.performClick();
        // The first number is refused in the form: an error on the number field and no progress
        // dialog, so no request was sent.
        assertNotNull(((TextView) co.findViewById(R.id.et_credit_card_number)).getError());
        assertTrue(co.progressDialog == null || !co.progressDialog.isShowing());
        fillCard(co.paymentMethodLayout, "4111111111111111", "12", "30", "123", true);
        co.continueButton.performClick();
        Intent ok = TestHost.nextStarted(co);
        assertEquals(FinishedOKActivity.class.getName(), ok.getComponent().getClassName());
        // card_saved on the OK intent reports that the save box was ticked.
        assertTrue(ok.getBooleanExtra("card_saved", false));
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                JSONArray cards = ShopCalls.call(0, "https://api.shop.example/v1/wscctpv/cclisttokens", null).optJSONArray("response");
                // The kept card must belong to the user id the checkout registered, and be the
                // only one.
                return cards.length() == 1 && cards.optJSONObject(0).optString("id_user").equals(co.paytpvUserId);
            }
        });
    }

    @Test
    public void gatewayErrorsShowAndAnUnsavedCardIsForgotten() throws Exception {
        TestHost.paymentsPaid(true);
        CheckOutActivity co = checkoutByNewCard();
        // The first number is answered by the gateway with an error the test expects as a toast.
        fillCard(co.paymentMethodLayout, "4000000000000010", "12", "30", "123", false);
        co.continueButton.performClick();
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "The card is blacklisted".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            }
        });
        fillCard(co.paymentMethodLayout, "4012888888881881", "12", "30", "123", false);
        co.continueButton.performClick();
        assertEquals(FinishedOKActivity.class.getName(), TestHost.nextStarted(co).getComponent().getClassName());
        // The unsaved card's user and token, as the checkout registered them.
        final JSONObject token = new JSONObject().put("id_user", co.paytpvUserId).put("token_user", co.paytpvUserToken);
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Each try waits 200 ms, then asks to remove the token; the wait ends once removal
                // reports an error, that is, once the token is already gone.
                Thread.sleep(200);
                return ShopCalls.call(1, "https://api.store.example/v1/wscctpv/ccremoveuser", token).optJSONObject("result").optBoolean("error");
            }
        });
        assertEquals(0, ShopCalls.call(0, "https://api.shop.example/v1/wscctpv/cclisttokens", null).optJSONArray("response").length());
    }

    /** The payment stand-ins answer unpaid unless a test switches them: a new card and PayPal end on the error screen. */
    @Test
    public void byDefaultACardAndAPayPalPaymentEndUnpaid() throws Exception {
        CheckOutActivity co = checkoutByNewCard();
        fillCard(co.paymentMethodLayout, "4111111111111111", "12", "30", "123", false);
        co.continueButton.performClick();
        // Without paymentsPaid the new card ends on the error screen and the cart keeps its line.
        assertEquals(FinishedErrorActivity.class.getName(), TestHost.nextStarted(co).getComponent().getClassName());
        assertEquals(1, ShopCalls.call(0, "https://api.shop.example/v1/wscart/cart", null).optJSONObject("response").optJSONArray("cart").length());
        ShopCalls.choosePayment("paypal");
        co = openCheckout();
        co.continueButton.performClick();
        Activity pay = TestHost.open(TestHost.nextStarted(co));
        pay.findViewById(R.id.btn_paypal_pay).performClick();
        assertEquals(FinishedErrorActivity.class.getName(), TestHost.nextStarted(pay).getComponent().getClassName());
        JSONArray orders = ShopCalls.call(0, "https://api.shop.example/v1/wscustomer/customer-orders", null).optJSONObject("response").optJSONArray("orders");
        assertEquals(CheckOutActivity.orderNumber, orders.optJSONObject(0).optString("order_id"));
        // The unpaid PayPal order exists first in the customer's list, with the status string the
        // server uses for orders awaiting payment.
        assertEquals("Pendiente de pago", orders.optJSONObject(0).optString("status"));
    }

    @Test
    public void storedCardsAreChildrenOfTheCardMethodAndNeedThePin() throws Exception {
        TestHost.paymentsPaid(true);
        anaWithCart("1004", 1);
        ShopCalls.removeCards();
        String[] card = ShopCalls.keepCard("5555555555554444");
        // Module 7 joined with the kept card's user and token chooses that stored card.
        ShopCalls.choosePayment("7-" + card[0] + "-" + card[1]);
        // The stored pin is what the pin dialog checks against.
        new AppPreferences(RuntimeEnvironment.getApplication()).setPinBuy("1234");
        final CheckOutActivity co = openCheckout();
        // grouping: four plain methods, the card method as parent, the stored card as its child
        assertEquals(4, ((LinearLayout) co.findViewById(R.id.layout_payment_selection_container)).getChildCount());
        assertEquals("7", co.mainPaymentModule.getModuleId());
        assertEquals(1, co.childPaymentModules.size());
        assertEquals("MASTERCARD", co.childPaymentModules.get(0).getBrand());
        LinearLayout main = (LinearLayout) co.findViewById(R.id.layout_main_payment_selection_container);
        assertEquals(3, main.getChildCount());
        // mainAndChildPayment is set when stored cards sit under the card method.
        assertTrue(co.mainAndChildPayment);
        co.continueButton.performClick();
        // Idling lets the pin dialog's transaction commit so it can be found by tag.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        com.symerix.pin.PinDialog pin = (com.symerix.pin.PinDialog) co.getSupportFragmentManager().findFragmentByTag("fragment_LocalSecurityDialog");
        typePin(pin, "0000");
        assertEquals(View.VISIBLE, pin.getView().findViewById(R.id.layout_dialog_pin_error).getVisibility());
        // A wrong pin shows the error and leaves the dialog in place.
        assertFalse(pin.isRemoving());
        typePin(pin, "1234");
        assertEquals(FinishedOKActivity.class.getName(), TestHost.nextStarted(co).getComponent().getClassName());
        // forgot: a new order, the pin dialog again
        ShopCalls.add("1004", 1, null);
        ShopCalls.choosePayment("7-" + card[0] + "-" + card[1]);
        CheckOutActivity again = openCheckout();
        again.continueButton.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        again.getSupportFragmentManager().findFragmentByTag("fragment_LocalSecurityDialog").getView()
                .findViewById(R.id.tv_dialog_pin_forgotten).performClick();
        assertEquals(com.symerix.account.paytpvcards.CardForgottenActivity.class.getName(),
                TestHost.nextStarted(again).getComponent().getClassName());
    }

    static void typePin(com.symerix.pin.PinDialog pin, String digits) {
        int[] keys = {R.id.pin_code_button_0, R.id.pin_code_button_1, R.id.pin_code_button_2, R.id.pin_code_button_3,
                R.id.pin_code_button_4, R.id.pin_code_button_5, R.id.pin_code_button_6, R.id.pin_code_button_7,
                R.id.pin_code_button_8, R.id.pin_code_button_9};
        // Each digit indexes the button array, so "1234" presses buttons 1, 2, 3 and 4; any
        // non-digit would fall outside it and throw.
        for (char c : digits.toCharArray()) pin.getView().findViewById(keys[c - '0']).performClick();
        // Idling after the last key lets the dialog act on the full pin before the caller checks
        // it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
