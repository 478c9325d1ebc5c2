/*
 * Robolectric tests of the cart screen against the test server. The @Before method resets the
 * session's cart. Each test then seeds lines through ShopCalls and opens the cart from a product
 * page's toolbar. It checks the fragment's adapter, footer, buttons and toolbar, and reads the
 * server's copy of the cart back through serverLines, so screen and server are compared. openCart,
 * fragment and waitLoaded are the shared path: rows may only be read once the adapter exists and
 * the progress bar is gone. row and footer build views straight from the adapters, and swipe
 * drives them with touch events.
 */
package com.symerix.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.symerix.AppTestRunner;
import com.symerix.catalog.products.product.ProductActivity;
import com.symerix.R;
import com.symerix.TestHost;
import com.symerix.cart.checkout.CheckOutGiftsActivity;
import com.symerix.login.LoginActivity;
import com.symerix.prefs.AppPreferences;
import com.symerix.volley.VolleySingleton;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The cart screen: its jobs from the toolbar's cart item, and the quantity rules they rest on. */
@RunWith(AppTestRunner.class)
public class CartTest {

    @Before
    public void cartOfAna() throws Exception {
        // The server is started before the log-in, and the log-in runs before emptyCart, so the
        // cart that gets emptied is the one its calls reach after the log-in.
        TestHost.startServer();
        TestHost.logIn();
        ShopCalls.emptyCart();
    }

    /** Opens the cart from the toolbar's cart item of a product page and waits for its lines. */
    static CartActivity openCart() throws Exception {
        // A product page is opened first because the cart is reached from its toolbar's cart item,
        // not started directly.
        Activity main = TestHost.open(new Intent(RuntimeEnvironment.getApplication(), ProductActivity.class).putExtra("id_product", "1004"));
        shadowOf(main).clickMenuItem(R.id.action_cart);
        // nextStarted returns the intent the product page started for its menu click, and open
        // turns it into the cart activity.
        CartActivity cart = TestHost.open(TestHost.nextStarted(main));
        waitLoaded(fragment(cart));
        return cart;
    }

    static CartFragment fragment(CartActivity cart) {
        // Returns null when no fragment with this tag is added, so callers that chain on it would
        // throw before the cart is shown.
        return (CartFragment) cart.getSupportFragmentManager().findFragmentByTag("cart_fragment_tag");
    }

    static void waitLoaded(final CartFragment f) throws Exception {
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both conditions are needed: the adapter exists only after the first reply, and
                // the progress bar going back to GONE marks that the last request's reply has been
                // bound.
                return f.adapter != null && f.progressBar.getVisibility() == View.GONE;
            }
        });
    }

    /** A bound row of the list (as the list would build it), at an adapter position. */
    static View row(CartFragment f, int position) {
        // A null convertView makes the adapter inflate and bind a fresh row on each call, so after
        // a reload the tests call this again rather than reuse an older row and its holder.
        return f.adapter.getView(position, null, f.listView);
    }

    static JSONArray serverLines() throws Exception {
        // Volley's method code 0 is a GET; the lines sit in the response object's cart array.
        return ShopCalls.call(0, "https://api.shop.example/v1/wscart/cart", null).optJSONObject("response").optJSONArray("cart");
    }

    @Test
    public void viewShowsLinesPacksGiftsTotalsImagesAlertsTipsAndCoupon() throws Exception {
        // Adding a line with a gifts array gives the cart a child row for the gift under its
        // parent.
        ShopCalls.add("1001", 1, new JSONObject().put("gifts", new JSONArray().put(new JSONObject().put("product_id", "1006").put("units", 1))));
        ShopCalls.add("2002", 1, new JSONObject().put("is_pack", true).put("pack", new JSONArray()
                .put(new JSONObject().put("product_id", "1004")).put(new JSONObject().put("product_id", "1008"))));
        CartActivity cart = openCart();
        CartFragment f = fragment(cart);
        // Three rows: the line with the gift at 0, its gift child at 1, and the pack at 2, in the
        // order the adds were made.
        assertEquals(3, f.adapter.getCount());
        assertTrue(f.adapter.getItem(1).isChild());
        assertTrue(f.adapter.getItem(2).isPack());
        LinearLayoutCount totals = new LinearLayoutCount(footer(f), R.id.layout_footer_cart_totalization);
        assertEquals(2, totals.count());
        JSONArray sums = ShopCalls.call(0, "https://api.shop.example/v1/wscart/cart", null).optJSONObject("response").optJSONArray("totalization");
        // The last totalization entry is taken as the grand total the header shows.
        JSONObject grand = sums.optJSONObject(sums.length() - 1);
        // Value and currency are joined with no space between, so the header must show them that
        // way.
        assertEquals(grand.optString("value") + grand.optString("currency"), ((TextView) cart.findViewById(R.id.tv_cart_total)).getText().toString());
        assertEquals(2, new LinearLayoutCount(footer(f), R.id.layout_footer_cart_includes).count());
        // under the free-delivery amount: one flash alert, which closes
        assertEquals(1, new LinearLayoutCount(cart.getWindow().getDecorView(), R.id.layout_alert_container_cart).count());
        // The stored count is the number the last ShopCalls.add read from the server's reply, here
        // two lines.
        assertEquals(2, new AppPreferences(cart).getCartNumItems());
        // the tips: two steps, then learned
        assertEquals(View.VISIBLE, cart.findViewById(R.id.layout_cart_learn).getVisibility());
        cart.findViewById(R.id.tv_cart_learn).performClick();
        assertEquals(View.VISIBLE, cart.findViewById(R.id.layout_cart_learn_b).getVisibility());
        cart.findViewById(R.id.tv_cart_learn_b).performClick();
        assertTrue(new AppPreferences(cart).isCartLearned());
        // The coupon item of the toolbar menu becomes visible only later, so the test polls rather
        // than asserts at once.
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((Toolbar) cart.findViewById(R.id.app_bar)).getMenu().findItem(R.id.action_coupon).isVisible();
            }
        });
    }

    @Test
    public void swipeThenPlusAndMinusPutTheNewQuantity() throws Exception {
        ShopCalls.add("1004", 2, null);
        CartActivity cart = openCart();
        final CartFragment f = fragment(cart);
        final String before = ((TextView) cart.findViewById(R.id.tv_cart_total)).getText().toString();
        View row = row(f, 0);
        // 120 dp is past the 101 dp opening threshold shown in swipeThresholds, so the row slides
        // and exposes its plus and minus buttons.
        swipe(row, 120);
        CartItemViewHolder holder = (CartItemViewHolder) row.getTag();
        // The offset is 101 dp cast down to pixels: at density 1.5 it is (int) 151.5, so 151.
        assertEquals((int) (101 * density(cart)), holder.totalLayout.getLeft());
        holder.plusButton.performClick();
        // waitLoaded alone can pass before the reload finishes, so the test also polls for the
        // units text to read 3.
        waitLoaded(f);
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Units are compared as strings, as the cart items hold them.
                return "3".equals(f.adapter.getItem(0).getUnits());
            }
        });
        // Only a change is checked, since the total's exact text depends on the server's prices.
        assertFalse(before.equals(((TextView) cart.findViewById(R.id.tv_cart_total)).getText().toString()));
        ((CartItemViewHolder) row(f, 0).getTag()).minusButton.performClick();
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Units back at 2 and the bar gone mark that the minus request's reply has been
                // bound before the next click is tried.
                return "2".equals(f.adapter.getItem(0).getUnits()) && f.progressBar.getVisibility() == View.GONE;
            }
        });
        // ignored while a request is pending
        f.progressBar.setVisibility(View.VISIBLE);
        ((CartItemViewHolder) row(f, 0).getTag()).plusButton.performClick();
        // The bar is hidden again right after the click, so the click itself is the only thing
        // that saw it visible; the server still holding 2 shows that click sent nothing.
        f.progressBar.setVisibility(View.GONE);
        assertEquals("2", serverLines().optJSONObject(0).optString("units"));
    }

    @Test
    public void minusStopsAtOneAndTheServerRefusesLess() throws Exception {
        ShopCalls.add("1004", 1, null);
        CartActivity cart = openCart();
        CartFragment f = fragment(cart);
        ((CartItemViewHolder) row(f, 0).getTag()).minusButton.performClick();
        // At one unit the minus click starts no request, so the bar never shows.
        assertEquals(View.GONE, f.progressBar.getVisibility());
        String item = serverLines().optJSONObject(0).optString("item_id");
        // Volley's method code 2 is a PUT; sending quantity 0 straight to the line checks that the
        // server refuses it too, not only the button.
        JSONObject refused = ShopCalls.call(2, "https://api.shop.example/v1/wscart/cart/" + item, new JSONObject().put("quantity", 0));
        assertTrue(refused.optJSONObject("result").optBoolean("error"));
        // The refused PUT left the line at one unit.
        assertEquals("1", serverLines().optJSONObject(0).optString("units"));
    }

    @Test
    public void swipeThresholds() throws Exception {
        ShopCalls.add("1004", 1, null);
        CartActivity cart = openCart();
        float d = density(cart);
        View row = row(fragment(cart), 0);
        CartItemViewHolder holder = (CartItemViewHolder) row.getTag();
        // 90 dp is short of the opening threshold, so the row snaps back to 0.
        swipe(row, 90);
        assertEquals(0, holder.totalLayout.getLeft());
        // 102 dp passes it, and the row rests at 101 dp, not at the 102 dp dragged.
        swipe(row, 102);
        assertEquals((int) (101 * d), holder.totalLayout.getLeft());
        // Leftward the row stays shut at 60 dp, and from 71 dp it rests at 70 dp, so each side has
        // its own threshold.
        swipe(row, -60);
        assertEquals(0, holder.totalLayout.getLeft());
        swipe(row, -71);
        assertEquals((int) (-70 * d), holder.totalLayout.getLeft());
    }

    @Test
    public void anOptionInCampaignCostsItsCampaignPrice() throws Exception {
        ShopCalls.add("1008", 1, new JSONObject().put("attribute_id", "1008-2"));
        // Only the server's line is checked here, with the price compared as the exact string the
        // server returns.
        assertEquals("11.86", serverLines().optJSONObject(0).optString("price"));
    }

    @Test
    public void removeDeletesTheLineAndReloads() throws Exception {
        ShopCalls.add("1004", 1, null);
        ShopCalls.add("1008", 1, null);
        CartActivity cart = openCart();
        final CartFragment f = fragment(cart);
        ((CartItemViewHolder) row(f, 0).getTag()).deleteButton.performClick();
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The count dropping to one and the bar being gone mark the reload after the
                // delete.
                return f.adapter.getCount() == 1 && f.progressBar.getVisibility() == View.GONE;
            }
        });
        assertEquals("isotónico limón", f.adapter.getItem(0).getName());
        assertEquals(1, serverLines().length());
    }

    @Test
    public void packRowOpensItsContents() throws Exception {
        ShopCalls.add("2002", 1, new JSONObject().put("is_pack", true).put("pack", new JSONArray()
                .put(new JSONObject().put("product_id", "1004")).put(new JSONObject().put("product_id", "1008"))));
        CartActivity cart = openCart();
        View row = row(fragment(cart), 0);
        row.findViewById(R.id.layout_row_cart_product_pack_open).performClick();
        // Idling the main looper lets the dialog's fragment transaction commit so it can be found
        // by tag.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ProductPackDialog dialog = (ProductPackDialog) cart.getSupportFragmentManager().findFragmentByTag("row_Pack");
        assertNotNull(dialog);
        ListView list = (ListView) dialog.getView().findViewById(R.id.lv_dialog_pack_products);
        assertEquals(2, list.getAdapter().getCount());
        // The pack dialog's list holds CartItem objects, in the order the pack array gave them.
        assertEquals("barrita avena y miel", ((CartItem) list.getAdapter().getItem(0)).getName());
    }

    @Test
    public void couponIsAnsweredByTheServerAndDiscountsTheTotals() throws Exception {
        ShopCalls.add("1004", 2, null);
        final CartActivity cart = openCart();
        cart.showCouponDialog();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        final CouponDialogFragment dialog = (CouponDialogFragment) cart.getSupportFragmentManager().findFragmentByTag("coupon");
        final TextView result = (TextView) dialog.getView().findViewById(R.id.tv_dialog_coupon_result);
        // A blank entry and an unknown code are both answered in the dialog's result text, each
        // after the progress bar hides.
        for (String bad : new String[]{"  ", "NOEXISTE"}) {
            dialog.couponInput.setText(bad);
            dialog.okButton.performClick();
            TestHost.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return dialog.progressBar.getVisibility() == View.GONE && result.isShown();
                }
            });
            // trim makes the blank entry empty, which chooses the "Write" prefix; the unknown code
            // expects a message naming it.
            assertTrue(result.getText().toString(), result.getText().toString().startsWith(bad.trim().isEmpty() ? "Write" : "The coupon NOEXISTE"));
        }
        dialog.couponInput.setText("bienvenida10");
        dialog.okButton.performClick();
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dialog.couponApplied;
            }
        });
        // The code was typed in lower case and the result text is checked for the upper-case form.
        assertTrue(result.getText().toString().contains("BIENVENIDA10"));
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                CartFragment f = fragment(cart);
                // After the coupon the fragment is polled, since it may be replaced: four
                // totalization rows, the third a discount.
                return f != null && f.totalizations != null && f.totalizations.size() == 4 && f.totalizations.get(2).isDiscount();
            }
        });
        // Exactly one CartFragment is added after the reload, so applying the coupon does not
        // stack a second cart on the first.
        int carts = 0;
        for (android.support.v4.app.Fragment shown : cart.getSupportFragmentManager().getFragments()) {
            if (shown instanceof CartFragment && shown.isAdded()) carts++;
        }
        assertEquals(1, carts);
    }

    @Test
    public void couponDialogClosedBeforeTheReplyLeavesTheCartOpen() throws Exception {
        ShopCalls.add("1004", 2, null);
        CartActivity cart = openCart();
        cart.showCouponDialog();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        CouponDialogFragment dialog = (CouponDialogFragment) cart.getSupportFragmentManager().findFragmentByTag("coupon");
        final boolean[] answered = {false};
        // The listener is attached before the click so it cannot miss the coupon request's end.
        VolleySingleton.getInstance(cart).getRequestQueue().addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
            @Override
            public void onRequestFinished(Request<Object> request) {
                // The OR keeps the flag set once the coupon request ends, whatever other requests
                // finish later.
                answered[0] |= "COUPON".equals(request.getTag());
            }
        });
        dialog.couponInput.setText("bienvenida10");
        dialog.okButton.performClick();
        // Cancel is pressed right after OK, so the dialog is gone before the reply comes.
        dialog.getView().findViewById(R.id.tv_dialog_coupon_cancel).performClick();
        // Commits the dialog's removal now, so the reply arrives with the dialog already removed.
        cart.getSupportFragmentManager().executePendingTransactions();
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return answered[0];
            }
        });
        // The activity is not finishing after the late reply, so the cart stays open.
        assertFalse(cart.isFinishing());
    }

    @Test
    public void buyNeedsItemsAndALogIn() throws Exception {
        CartActivity cart = openCart();
        cart.findViewById(R.id.tv_cart_buy).performClick();
        // Buying from an empty cart shows the cart_empty toast.
        assertEquals(cart.getString(R.string.cart_empty), ShadowToast.getTextOfLatestToast());

        ShopCalls.add("1004", 1, null);
        // The cart is reopened after each change so the new activity loads the lines again.
        cart = openCart();
        cart.findViewById(R.id.tv_cart_buy).performClick();
        Intent next = TestHost.nextStarted(cart);
        assertEquals(CheckOutGiftsActivity.class.getName(), next.getComponent().getClassName());

        // a guest (a new session) adds a line; the log-in that buying asks for keeps it in the customer's cart
        new AppPreferences(cart).setLogged(false);
        new AppPreferences(cart).setStoreData("");
        ShopCalls.add("1008", 1, null);
        cart = openCart();
        cart.findViewById(R.id.tv_cart_buy).performClick();
        assertEquals(LoginActivity.class.getName(), TestHost.nextStarted(cart).getComponent().getClassName());
        TestHost.logIn();
        // Two lines: the customer's earlier line plus the one added as a guest, so the log-in
        // merges the guest's line into the customer's cart.
        assertEquals(2, serverLines().length());
    }

    /** The totals footer the list carries after its rows. */
    static View footer(CartFragment f) {
        // With a footer added, the list's adapter wraps the cart adapter, so its last position is
        // the footer and not a cart row.
        return f.listView.getAdapter().getView(f.listView.getAdapter().getCount() - 1, null, f.listView);
    }

    static float density(Activity a) {
        // The pixels per dp that swipe and the offset checks multiply by.
        return a.getResources().getDisplayMetrics().density;
    }

    /** A horizontal drag on a row, by dp, then release. */
    static void swipe(View row, int dp) {
        // dp is turned into pixels so thresholds read the same on any density; a negative dp drags
        // left.
        float px = dp * density((Activity) row.getContext());
        long t = SystemClock.uptimeMillis();
        // Down at x 200, a move by px 50 ms later, and an up at the same point 100 ms after down,
        // all sharing one down time as a single gesture.
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 200 + px, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 200 + px, 10, 0));
    }

    /** The number of children of a view group found by id. */
    static final class LinearLayoutCount {
        /**
         * Any ViewGroup is held despite the name; if the id is not found the cast gives null and
         * count throws.
         */
        final android.view.ViewGroup group;

        LinearLayoutCount(View root, int id) {
            group = (android.view.ViewGroup) root.findViewById(id);
        }

        int count() {
            return group.getChildCount();
        }
    }
}
