/*
 * Tests the card gateway flows against the local test server. Each test starts logged in with no
 * saved cards. The screen tests fill the card fields, press the button and then read the saved
 * cards back from the shop's token list. The last test calls PayTpvTask.requestPayment directly,
 * passing a kit fetched from the shop and a card as JSON, and checks the reply fields.
 */
package com.symerix.paytpv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.symerix.AppTestRunner;
import com.symerix.R;
import com.symerix.TestHost;
import com.symerix.account.paytpvcards.CardAddActivity;
import com.symerix.cart.ShopCalls;
import com.symerix.cart.checkout.FinishedOKActivity;
import com.symerix.utils.codec.HashUtils;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The card gateway flow outside the checkout screen and the SOAP call itself. */
@RunWith(AppTestRunner.class)
public class PayTpvTest {

    /**
     * Runs in this order: the server must be up before logging in, and the cards must be cleared
     * so the length checks below count only the card a test adds.
     */
    @Before
    public void anaWithoutCards() throws Exception {
        TestHost.startServer();
        TestHost.logIn();
        ShopCalls.removeCards();
    }

    /**
     * Fills in a valid expiry (7/33) and CVV (321). A caller that needs other values overwrites
     * those fields after calling this.
     */
    static void fillCard(Activity a, String number) {
        ((TextView) a.findViewById(R.id.et_credit_card_number)).setText(number);
        ((TextView) a.findViewById(R.id.et_credit_card_month)).setText("7");
        ((TextView) a.findViewById(R.id.et_credit_card_year)).setText("33");
        ((TextView) a.findViewById(R.id.et_credit_card_cvv)).setText("321");
    }

    static JSONArray cards() throws Exception {
        // Returns the reply's "response" array, which holds the saved cards in the order the tests
        // read them, so index 0 is the card just added.
        return ShopCalls.call(0, "https://api.shop.example/v1/wscctpv/cclisttokens", null).optJSONArray("response");
    }

    @Test
    public void addUserAndPayRegistersPaysAndKeepsTheCard() throws Exception {
        TestHost.paymentsPaid(true);
        // Empties the cart before adding the item so the order holds only the item that is paid
        // for.
        ShopCalls.emptyCart();
        ShopCalls.add("1004", 1, null);
        JSONObject payload = new JSONObject().put("address_book_id", "1101").put("is_paytpv", true).put("confirm", true);
        AddUserAndPayActivity pay = TestHost.open(new Intent(RuntimeEnvironment.getApplication(), AddUserAndPayActivity.class)
                .putExtra("payload", payload.toString()).putExtra("parent_module_id", "7").putExtra("total_price", "20,00 €"));
        // The total label shows the "total_price" extra exactly as it was passed.
        assertEquals("20,00 €", ((TextView) pay.findViewById(R.id.tv_paytpv_pay_credit_card_total)).getText().toString());
        fillCard(pay, "4111111111111111");
        pay.findViewById(R.id.btn_paytpv_pay).performClick();
        // The pay click must start the success screen, and that screen's intent must report the
        // card as saved.
        Intent ok = TestHost.nextStarted(pay);
        assertEquals(FinishedOKActivity.class.getName(), ok.getComponent().getClassName());
        assertTrue(ok.getBooleanExtra("card_saved", false));
        // Polls until the card appears, because the card is stored after the success screen has
        // already started.
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return cards().length() == 1;
            }
        });
        // The stored card number is masked down to its first six and last four digits:
        // 4111111111111111 becomes 411111******1111.
        assertEquals("411111******1111", cards().optJSONObject(0).optString("card_pan"));
    }

    @Test
    public void cardAddKeepsTheCardOrShowsTheGatewayError() throws Exception {
        final CardAddActivity add = TestHost.open(new Intent(RuntimeEnvironment.getApplication(), CardAddActivity.class));
        fillCard(add, "4548812049400004");
        ((TextView) add.findViewById(R.id.et_credit_card_month)).setText("01");
        ((TextView) add.findViewById(R.id.et_credit_card_year)).setText("20");
        // This click uses an expiry of 01/20, which the screen must reject by putting an error on
        // the month field.
        add.findViewById(R.id.tv_cards_add_card_button).performClick();
        assertFalse(((TextView) add.findViewById(R.id.et_credit_card_month)).getError() == null);
        // Calling fillCard again resets the expiry to 7/33, so the second click gets past
        // validation.
        fillCard(add, "5555555555554444");
        add.findViewById(R.id.tv_cards_add_card_button).performClick();
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The add screen finishing is the sign that the card was accepted.
                return add.isFinishing();
            }
        });
        assertEquals("MASTERCARD", cards().optJSONObject(0).optString("card_brand"));
    }

    /** The kit the shop hands out for a new card, as PayTpvManager passes it to the task. */
    static JSONObject kit() throws Exception {
        // The digest hashes "kit" plus the current nanoTime, so every kit request sends a
        // different digest.
        return ShopCalls.call(1, "https://api.store.example/v1/wscctpv/ccadduserinfo",
                new JSONObject().put("digest", HashUtils.sha1("kit" + System.nanoTime()))).optJSONObject("response");
    }

    static JSONObject card(String pan, String month, String year, String cvv) throws Exception {
        // The CVV goes under the key "cw", as the task reads it.
        return new JSONObject().put("card", pan).put("month", month).put("year", year).put("cw", cvv);
    }

    @Test
    public void soapCallIsSignedAndItsReplyRead() throws Exception {
        // A good kit and card give error_id "0", a numeric id_user and a 16-character token_user.
        JSONObject ok = new PayTpvTask().requestPayment(kit(), card("4111111111111111", "12", "34", "123"));
        assertEquals("0", ok.optString("error_id"));
        assertTrue(ok.optString("id_user").matches("\\d+"));
        assertEquals(16, ok.optString("token_user").length());
        // a wrong password gives a wrong signature, which the gateway refuses (no user, no token)
        JSONObject badKit = kit().put("merchant_password", "other");
        JSONObject refused = new PayTpvTask().requestPayment(badKit, card("4111111111111111", "12", "34", "123"));
        assertEquals("1", refused.optString("error_id"));
        assertEquals("", refused.optString("id_user"));
        // A CVV of "12a", which contains a non-digit, is refused with error_id "111".
        assertEquals("111", new PayTpvTask().requestPayment(kit(), card("4111111111111111", "12", "34", "12a")).optString("error_id"));
        // no gateway at all: no result
        assertNull(new PayTpvTask().requestPayment(kit().put("url", "https://api.service.example:1335/nowhere"), card("4111111111111111", "12", "34", "123")));
    }
}
