/*
 * Tests the stored cards screen and the purchase PIN against the test server. ShopCalls sets the
 * logged-in customer's cards on the server, and openList opens the screen and waits until the list
 * shows exactly that many. row and icon read a card row built by the adapter, and pin, type and
 * error drive the PIN dialog by clicking its digit buttons. The PIN is read back from
 * AppPreferences, so the tests check what was stored as well as what was shown.
 */
package com.symerix.account.paytpvcards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.symerix.AppTestRunner;
import com.symerix.R;
import com.symerix.TestHost;
import com.symerix.cart.ShopCalls;
import com.symerix.pin.PinDialog;
import com.symerix.prefs.AppPreferences;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The stored cards screen: the list, removing a card, and the purchase PIN's modes. */
@RunWith(AppTestRunner.class)
public class CardListTest {

    @Before
    public void server() throws Exception {
        // Logging in is left to each test, since the tests use different customers.
        TestHost.startServer();
    }

    static CardListActivity openList(final int cards) throws Exception {
        final CardListActivity list = TestHost.open(new Intent(RuntimeEnvironment.getApplication(), CardListActivity.class));
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListView lv = (ListView) list.findViewById(R.id.lv_cards);
                // The wait ends only on an exact count, so a list with more cards than expected
                // keeps it waiting.
                return lv.getAdapter() != null && lv.getAdapter().getCount() == cards;
            }
        });
        return list;
    }

    static View row(CardListActivity a, int i) {
        ListView lv = (ListView) a.findViewById(R.id.lv_cards);
        return lv.getAdapter().getView(i, null, lv);
    }

    static int icon(View row) {
        Drawable d = ((ImageView) row.findViewById(R.id.img_row_customer_card_type)).getDrawable();
        // The shadow gives the resource id the drawable was made from, so it can be compared with
        // R.drawable ids.
        return shadowOf(d).getCreatedFromResId();
    }

    @Test
    public void listsCardsWithBrandAndExpiryAndRemovesOneAfterConfirming() throws Exception {
        // Luis keeps an expired card
        TestHost.logIn("luis@mail.example", "secret2");
        CardListActivity luis = openList(1);
        assertEquals(View.VISIBLE, row(luis, 0).findViewById(R.id.tv_row_customer_card_expired).getVisibility());
        assertEquals(R.drawable.visa, icon(row(luis, 0)));

        TestHost.logIn();
        // The cards are reset on the server so the list holds just the two kept here.
        ShopCalls.removeCards();
        ShopCalls.keepCard("5555555555554444");
        ShopCalls.keepCard("4111111111111111");
        final CardListActivity list = openList(2);
        assertEquals(R.drawable.mastercard, icon(row(list, 0)));
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.tv_row_customer_card_expired).getVisibility());
        ListView lv = (ListView) list.findViewById(R.id.lv_cards);
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.img_row_customer_card_delete).performClick();
        // Idling the main looper lets the confirmation dialog show before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        openListAgain(list, 1);
        // The server's token list is queried directly, so the check covers the removal on the
        // server and not only the list on screen. The card left is a VISA.
        assertEquals("VISA", ShopCalls.call(0, "https://api.shop.example/v1/wscctpv/cclisttokens", null)
                .optJSONArray("response").optJSONObject(0).optString("card_brand"));
    }

    static void openListAgain(final CardListActivity list, final int cards) throws Exception {
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The adapter is not null-checked, so this only suits a list that has already
                // loaded once.
                ListView lv = (ListView) list.findViewById(R.id.lv_cards);
                return lv.getAdapter().getCount() == cards;
            }
        });
    }

    static PinDialog pin(CardListActivity a, int button) {
        a.findViewById(button).performClick();
        // The looper is idled so the dialog fragment's transaction is committed before it is
        // looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        return (PinDialog) a.getSupportFragmentManager().findFragmentByTag("fragment_LocalSecurityDialog");
    }

    static void type(PinDialog pin, String digits) {
        int[] keys = {R.id.pin_code_button_0, R.id.pin_code_button_1, R.id.pin_code_button_2, R.id.pin_code_button_3,
                R.id.pin_code_button_4, R.id.pin_code_button_5, R.id.pin_code_button_6, R.id.pin_code_button_7,
                R.id.pin_code_button_8, R.id.pin_code_button_9};
        // Each digit's char minus '0' indexes the key array. For example, '7' clicks keys[7]. A
        // non-digit char would fall outside the array.
        for (char c : digits.toCharArray()) pin.getView().findViewById(keys[c - '0']).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String error(PinDialog pin) {
        View e = pin.getView().findViewById(R.id.layout_dialog_pin_error);
        // An empty string stands for "no error shown", so the tests can compare it straight
        // against an expected message.
        return e.getVisibility() == View.VISIBLE
                ? ((android.widget.TextView) pin.getView().findViewById(R.id.tv_dialog_pin_error)).getText().toString() : "";
    }

    @Test
    public void pinIsAddedChangedAndRemoved() throws Exception {
        TestHost.logIn();
        ShopCalls.removeCards();
        ShopCalls.keepCard("4111111111111111");
        CardListActivity list = openList(1);
        AppPreferences prefs = new AppPreferences(list);
        assertEquals(View.VISIBLE, list.findViewById(R.id.layout_cards_security_add_pin).getVisibility());
        // mode 1: a repeat that does not match is refused
        PinDialog add = pin(list, R.id.tv_cards_add_pin);
        type(add, "1234");
        type(add, "5678");
        assertEquals(list.getString(R.string.card_pin_error_not_match), error(add));
        // After a mismatch nothing is stored, and the same dialog accepts a new attempt.
        assertNull(prefs.getPinBuy());
        type(add, "1234");
        type(add, "1234");
        assertEquals("1234", prefs.getPinBuy());
        assertEquals(View.VISIBLE, list.findViewById(R.id.layout_cards_security_pin_added).getVisibility());
        // mode 3: the old PIN first, then the new one twice
        PinDialog change = pin(list, R.id.tv_cards_change_pin);
        type(change, "0000");
        // A wrong old PIN is refused before any new one is asked for.
        assertEquals(list.getString(R.string.card_pin_error), error(change));
        type(change, "1234");
        type(change, "4321");
        type(change, "4321");
        assertEquals("4321", prefs.getPinBuy());
        // mode 2: the PIN removes it
        PinDialog remove = pin(list, R.id.tv_cards_remove_pin);
        type(remove, "1234");
        // A wrong PIN leaves the stored one unchanged.
        assertEquals("4321", prefs.getPinBuy());
        type(remove, "4321");
        assertNull(prefs.getPinBuy());
        assertEquals(View.VISIBLE, list.findViewById(R.id.layout_cards_security_add_pin).getVisibility());
    }

    @Test
    public void aCardAddedAfterTheLastWasRemovedOffersToAddAPin() throws Exception {
        TestHost.logIn();
        ShopCalls.removeCards();
        // The preferences are opened on the application, so they are the same stored values the
        // screen reads.
        final AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());
        prefs.setPinBuy("1234");
        // The controller is kept so the screen can be paused and resumed later.
        ActivityController<CardListActivity> screen = Robolectric.buildActivity(CardListActivity.class).setup();
        // no card left: the PIN goes with them
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return prefs.getPinBuy() == null;
            }
        });
        ShopCalls.keepCard("4111111111111111");
        // Resuming makes the screen load the list again and pick up the card just kept.
        screen.pause().resume();
        openListAgain(screen.get(), 1);
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.layout_cards_security_add_pin).getVisibility());
        // With its PIN cleared, the screen offers to add one again instead of showing the added
        // state.
        assertEquals(View.GONE, screen.get().findViewById(R.id.layout_cards_security_pin_added).getVisibility());
    }
}
