/*
 * Drives the attribute selection screen from a real buy tap. Each test opens the product page for
 * a product id, clicks buy, and captures the intent the page would start. It then opens the
 * selection screen with that intent and waits until the options list has rows. Assertions read the
 * screen's selectionType, the options of each tab, the price view and the cart count, where cart
 * checks compare against a count read earlier in the same test. The aids helper turns a tab's
 * options into one string, so a whole tab is checked in a single assertion.
 */
package com.symerix.catalog.products.product.attributes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.symerix.AppTestRunner;
import com.symerix.R;
import com.symerix.TestHost;
import com.symerix.cart.ShopCalls;
import com.symerix.catalog.products.product.ProductActivity;
import com.symerix.prefs.AppPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Choosing options and adding them to the cart, in each of the screen's modes. */
@RunWith(AppTestRunner.class)
public class AttributeSelectionTest {

    /**
     * Runs before every test, so each product page and cart call below has the host server to talk
     * to.
     */
    @Before
    public void server() throws Exception {
        TestHost.startServer();
    }

    /** The intent the product page builds for its buy button. */
    static Intent buyIntent(String productId) throws Exception {
        final ProductActivity page = TestHost.open(new Intent(RuntimeEnvironment.getApplication(), ProductActivity.class)
                .putExtra("id_product", productId));
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return page.findViewById(R.id.scrollView_product).getVisibility() == View.VISIBLE;
            }
        });
        page.findViewById(R.id.layout_product_buy).performClick();
        // The shadow hands out each recorded intent once, so a second call would return the next
        // started activity, or null.
        return shadowOf(page).getNextStartedActivity();
    }

    /**
     * Opening alone is not enough, because tests index rows right away; waitOptions blocks until
     * rows exist.
     */
    static AttributeSelectionActivity open(Intent intent) throws Exception {
        return waitOptions(TestHost.<AttributeSelectionActivity>open(intent));
    }

    static AttributeSelectionActivity waitOptions(final AttributeSelectionActivity screen) throws Exception {
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both conditions are needed: the pager field is set, and the options list has at
                // least one laid-out child, which getChildAt and performItemClick on a child rely
                // on.
                return screen.optionsViewPager != null && ((ListView) screen.findViewById(R.id.lv_att_options)).getChildCount() > 0;
            }
        });
        return screen;
    }

    static List<String> aids(AttributeSet set) {
        List<String> out = new ArrayList<>();
        // Each option becomes its aid plus "-" when unavailable and "*" when default, in list
        // order. For example "2001-41*" is an available default, and "2001-42-" is an unavailable,
        // non-default option.
        for (Attribute a : set.getAttributes()) out.add(a.getAid() + (a.isAvailable() ? "" : "-") + (a.isDefault() ? "*" : ""));
        return out;
    }

    /**
     * Polls until the latest toast equals the text exactly, so a toast with the same text shown
     * earlier would satisfy it at once.
     */
    static void waitToast(final String text) throws Exception {
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void choosesSizeAndQuantityThenAdds() throws Exception {
        // Product 2001 opens in single-item mode, with the default size 41 listed first and the
        // unavailable 42 last.
        AttributeSelectionActivity screen = open(buyIntent("2001"));
        assertEquals(AttributeSelectionActivity.SELECTION_TYPE_SINGLE_ITEM, screen.selectionType);
        assertEquals("[2001-41*, 2001-43, 2001-42-]", aids(screen.attributeOptions.get(0)).toString());
        ListView options = (ListView) screen.findViewById(R.id.lv_att_options);
        // the default row shows the quantity selector: one more unit
        View defaultRow = options.getChildAt(0);
        assertEquals(View.VISIBLE, defaultRow.findViewById(R.id.qsl_selection).getVisibility());
        // The plus button lives in the same row view whose quantity text is read next.
        defaultRow.findViewById(R.id.layout_select_plus).performClick();
        assertEquals("2", ((TextView) defaultRow.findViewById(R.id.tv_quantity_selection)).getText().toString());
        // the size out of stock offers the stock alert
        options.performItemClick(options.getChildAt(2), 2, 2);
        // Polls rather than asserts, because the stock-alert fragment may be added after the click
        // returns.
        TestHost.waitFor(fragmentShown(screen, "fragment_LetMeKnow"));

        AppPreferences prefs = new AppPreferences(screen);
        int before = prefs.getCartNumItems();
        screen.findViewById(R.id.tv_att_selection_add_to_cart).performClick();
        waitToast(screen.getString(R.string.product_added));
        // The count grows by the quantity 2 chosen above, so tapping the out-of-stock row did not
        // change the chosen item.
        assertEquals(before + 2, prefs.getCartNumItems());

        // from the checkout's gifts step the screen hands the quantity back instead
        Intent fromGifts = buyIntent("2001").putExtra("is_from_gifts", true).putExtra("use_points", false).putExtra("points", "0");
        final AttributeSelectionActivity gifts = open(fromGifts);
        gifts.findViewById(R.id.tv_att_selection_add_to_cart).performClick();
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return gifts.isFinishing();
            }
        });
        // In this mode the add button finishes the screen with RESULT_OK rather than adding to the
        // cart.
        assertEquals(Activity.RESULT_OK, shadowOf(gifts).getResultCode());
        // Expected before + 3: the before + 2 already in the cart plus the one default unit on
        // this fresh screen. The -1 default makes a missing extra fail the assertion.
        assertEquals(before + 3, shadowOf(gifts).getResultIntent().getIntExtra("quantity", -1));
    }

    @Test
    public void rotatedScreenAddsTheSizeChosenAfterRotation() throws Exception {
        // With the cart empty, the first cart line read at the end can only be the one added in
        // this test.
        ShopCalls.emptyCart();
        // setup runs create, start and resume directly with the captured intent.
        ActivityController<AttributeSelectionActivity> controller = Robolectric.buildActivity(AttributeSelectionActivity.class, buyIntent("2001")).setup();
        waitOptions(controller.get());
        // recreate swaps in a new activity instance, and the new one has to be waited on again
        // before its rows exist.
        final AttributeSelectionActivity screen = controller.recreate().get();
        waitOptions(screen);
        // size 43 is the second row
        ListView options = (ListView) screen.findViewById(R.id.lv_att_options);
        options.performItemClick(options.getChildAt(1), 1, 1);
        screen.findViewById(R.id.tv_att_selection_add_to_cart).performClick();
        waitToast(screen.getString(R.string.product_added));
        JSONArray lines = ShopCalls.call(0, "https://api.shop.example/v1/wscart/cart", null).optJSONObject("response").optJSONArray("cart");
        // Description "43" shows that the size picked after rotation was added, not the default 41
        // that was selected before.
        assertEquals("43", lines.optJSONObject(0).optString("description"));
    }

    /**
     * Returns a poll condition that holds once a fragment with the tag is found in the activity's
     * support fragment manager.
     */
    static Callable<Boolean> fragmentShown(final AttributeSelectionActivity a, final String tag) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return a.getSupportFragmentManager().findFragmentByTag(tag) != null;
            }
        };
    }

    @Test
    public void optionsAreSplitByMode() throws Exception {
        // outlet: every option on the first tab, the outlet ones again on the second with their outlet batch
        AttributeSelectionActivity outlet = open(buyIntent("1002"));
        assertEquals(AttributeSelectionActivity.SELECTION_TYPE_SINGLE_ITEM_OUTLETS, outlet.selectionType);
        assertEquals("[1002-1*, 1002-2]", aids(outlet.attributeOptions.get(0)).toString());
        assertEquals("[1002-2]", aids(outlet.attributeOptions.get(1)).toString());
        // The outlet copy on the second tab carries its own batch, which differs from the option
        // on the first tab.
        assertEquals("L10022OUT", outlet.attributeOptions.get(1).getAttributes().get(0).getBatch());
        assertEquals("23.92€", outlet.priceView.getText().toString());
        outlet.optionsViewPager.setCurrentItem(1);
        // The price is read right after setCurrentItem with no wait, so the price view follows the
        // current tab at once.
        assertEquals("16.74€", outlet.priceView.getText().toString());

        // campaign of one option: the campaign option only on the second tab
        AttributeSelectionActivity campaign = open(buyIntent("1008"));
        assertEquals(AttributeSelectionActivity.SELECTION_TYPE_SINGLE_ITEM_CAMPAIGN, campaign.selectionType);
        // Unlike outlet mode, the campaign option does not appear on the first tab at all.
        assertEquals("[1008-1*]", aids(campaign.attributeOptions.get(0)).toString());
        assertEquals("[1008-2]", aids(campaign.attributeOptions.get(1)).toString());
        assertEquals("13.95€", campaign.priceView.getText().toString());
        campaign.optionsViewPager.setCurrentItem(1);
        assertEquals("11.86€", campaign.priceView.getText().toString());

        // gifts: the main product and its gift; an option without gifts stops the paging
        AttributeSelectionActivity gifts = open(buyIntent("1005"));
        assertEquals(AttributeSelectionActivity.SELECTION_TYPE_SINGLE_ITEM_GIFTS, gifts.selectionType);
        // Gifts mode has two pages: the main product's options and the gift's.
        assertEquals(2, gifts.optionsViewPager.getAdapter().getCount());
        assertEquals("[2004*]", aids(gifts.attributeOptions.get(1)).toString());
        assertTrue(gifts.optionsViewPager.isPagingEnabled());
        ListView main = (ListView) gifts.findViewById(R.id.lv_att_options);
        // This checks that row 1 really is option 1005-2 before clicking it, so the paging
        // assertion below refers to that option.
        assertEquals("1005-2", gifts.attributeOptions.get(0).getAttributes().get(1).getAid());
        main.performItemClick(main.getChildAt(1), 1, 1);
        assertFalse(gifts.optionsViewPager.isPagingEnabled());

        // pack: one tab per product in it, added as one pack
        AttributeSelectionActivity pack = open(buyIntent("2005"));
        assertEquals(AttributeSelectionActivity.SELECTION_TYPE_PACK, pack.selectionType);
        // Pack mode gets one tab for each product in the pack: 2001 with its sizes, then 2002.
        assertEquals(2, pack.optionsViewPager.getAdapter().getCount());
        assertEquals("[2001-41*, 2001-43, 2001-42-]", aids(pack.attributeOptions.get(0)).toString());
        assertEquals("[2002*]", aids(pack.attributeOptions.get(1)).toString());
        AppPreferences prefs = new AppPreferences(pack);
        int before = prefs.getCartNumItems();
        pack.findViewById(R.id.tv_att_selection_add_to_cart).performClick();
        waitToast(pack.getString(R.string.product_added));
        // The whole pack counts as one cart item, not one for each product.
        assertEquals(before + 1, prefs.getCartNumItems());
        // A first-tab option is selected after adding, even though no row was tapped.
        assertNotNull(pack.attributeOptions.get(0).getSelected());
    }
}
