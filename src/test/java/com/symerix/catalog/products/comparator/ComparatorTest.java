/*
 * Drives the two-slot product comparator through its screens against the server that TestHost
 * starts, then reads the shared ComparatorManager's item list back after each step. Products reach
 * the slots from the product page's comparator popup, from a search opened in compare mode, or
 * through direct addProduct and removeProduct calls. slots() turns the two entries into one string
 * so each state can be checked in a single assertion. The two view-tree walkers find the lists
 * these screens build at run time. Every asynchronous step is followed by TestHost.waitFor, which
 * polls a Callable until the slots or the views reach the expected state.
 */
package com.symerix.catalog.products.comparator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.symerix.AppTestRunner;
import com.symerix.R;
import com.symerix.TestHost;
import com.symerix.catalog.products.product.ProductActivity;
import com.symerix.catalog.search.SearchActivity;
import com.symerix.catalog.search.SearchTest;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The comparator: two slots filled from the product page or the search, and the comparison table. */
@RunWith(AppTestRunner.class)
public class ComparatorTest {

    @Before
    public void emptySlots() throws Exception {
        // Each test talks to the server, so it must be running before any screen opens or any slot
        // is filled.
        TestHost.startServer();
        // the manager lives as long as the app; each test starts from a new session's empty comparator
        ComparatorManager.getInstance().getItems().set(0, null);
        // The entries are set to null rather than removed, so the list keeps both positions and
        // null marks a free slot, which slots() prints as "-".
        ComparatorManager.getInstance().getItems().set(1, null);
    }

    /**
     * Builds the text from the slots in order: a product id, or "-" for an empty slot, separated
     * by spaces. With 1001 in the first slot and the second empty, the result is "1001 -"; trim
     * drops the trailing space.
     */
    static String slots() {
        StringBuilder b = new StringBuilder();
        for (Product p : ComparatorManager.getInstance().getItems()) b.append(p == null ? "-" : p.getProductId()).append(' ');
        return b.toString().trim();
    }

    /** The product page's comparator menu, its "add" entry. */
    static ProductActivity addFromProductPage(String id) throws Exception {
        // The page loads its product from the id_product extra, the same way the lists open it.
        final ProductActivity page = TestHost.open(new Intent(RuntimeEnvironment.getApplication(), ProductActivity.class)
                .putExtra("id_product", id));
        // The comparator icon is only tapped once the scroll view is visible, that is, once the
        // product has loaded.
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return page.findViewById(R.id.scrollView_product).getVisibility() == View.VISIBLE;
            }
        });
        page.findViewById(R.id.img_product_comparator).performClick();
        // The icon's click opens a popup window, and Robolectric's shadow of the application keeps
        // the latest one shown.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView entries = findList(popup.getContentView());
        // Position 0 is the "add" entry. The page is returned so the caller can check which
        // activity the add starts.
        entries.performItemClick(entries.getChildAt(0), 0, entries.getItemIdAtPosition(0));
        return page;
    }

    /** The product list or grid the search shows its results in. */
    static AbsListView shownList(View v) {
        // Depth-first search that skips lists which are hidden or have no items, so an empty
        // placeholder list is never returned. It yields null when no list qualifies.
        if (v instanceof AbsListView && v.getVisibility() == View.VISIBLE && ((AbsListView) v).getCount() > 0) return (AbsListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                AbsListView l = shownList(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }

    /**
     * Returns the first ListView in depth-first order, whatever its visibility or item count. This
     * is enough for a popup whose content holds only that list.
     */
    static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }

    @Test
    public void productMenuFillsTwoSlotsAndFullComparatorOffersReplace() throws Exception {
        Activity page = addFromProductPage("1001");
        // The first add opens the comparator screen. TestHost.nextStarted returns the intent the
        // page started.
        assertEquals(ComparatorActivity.class.getName(), TestHost.nextStarted(page).getComponent().getClassName());
        assertEquals("1001 -", slots());
        page = addFromProductPage("1002");
        // The started comparator intent is consumed but not opened, so only the slots are checked
        // here.
        TestHost.nextStarted(page);
        assertEquals("1001 1002", slots());

        // full: the server refuses with error_code -1 and the page offers to replace either product
        addFromProductPage("1004");
        // The wait ends only when the latest dialog is the replace dialog and it is showing.
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_change_2) != null
                        && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        Dialog replace = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) replace.findViewById(R.id.btn_dialog_change_2)).getText().toString().endsWith(" whey protein chocolate"));
        // The second button replaces the second slot, so 1002 gives way to 1004 while 1001 stays
        // first.
        replace.findViewById(R.id.btn_dialog_change_2).performClick();
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "1001 1004".equals(slots());
            }
        });

        // a removed product frees its own slot; the next one added takes it
        final Activity context = page;
        // The status starts at 1, so the wait below ends only after the callback has reported 0.
        final int[] status = {1};
        ComparatorManager.getInstance().removeProduct(context, "1001", new ComparatorCallback() {
            @Override
            public void onResult(int s, String error) {
                status[0] = s;
            }
        });
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return status[0] == 0;
            }
        });
        // Removing 1001 frees the first slot only; 1004 keeps the second position.
        assertEquals("- 1004", slots());
        // No callback is passed, so completion is detected by polling slots() instead.
        ComparatorManager.getInstance().addProduct(context, "1005", null);
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "1005 1004".equals(slots());
            }
        });
    }

    @Test
    public void emptySlotIsFilledThroughSearchAndBothAreCompared() throws Exception {
        // Adds 1002 from the product page, then opens the comparator intent that this add started.
        final ComparatorActivity comparator = TestHost.open(TestHost.nextStarted(addFromProductPage("1002")));
        TestHost.waitFor(visible(comparator, R.id.layout_product1_loaded));
        // The second slot still shows its "load" placeholder, which is the view tapped next.
        assertEquals(View.VISIBLE, comparator.findViewById(R.id.layout_product2_load).getVisibility());

        comparator.findViewById(R.id.layout_product2_load).performClick();
        Intent searchIntent = shadowOf(comparator).getNextStartedActivity();
        // The search is started with COMPARE_MODE set, so choosing a result fills the comparator
        // rather than opening the product.
        assertTrue(searchIntent.getBooleanExtra("COMPARE_MODE", false));
        final SearchActivity search = SearchTest.open(searchIntent);
        ((EditText) search.findViewById(R.id.et_tab_search)).setText("noche");
        // A one-element array lets the anonymous Callable hand the found list back to the test.
        final AbsListView[] results = new AbsListView[1];
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                results[0] = shownList(search.getWindow().getDecorView());
                // the search's reply, not the last-seen products listed before it
                return results[0] != null && results[0].getChildCount() > 0 && results[0].getAdapter().getCount() == 1
                        && "1003".equals(((com.symerix.catalog.products.Product) results[0].getAdapter().getItem(0)).getId());
            }
        });
        // Taps the single result, row 0, for product 1003.
        results[0].performItemClick(results[0].getChildAt(0), 0, 0);
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Choosing a result in compare mode finishes the search.
                return search.isFinishing();
            }
        });
        assertEquals("1002 1003", slots());
        // Robolectric does not return the result on its own; receiveResult passes the search's
        // result intent back to the comparator, which then loads the second product.
        shadowOf(comparator).receiveResult(searchIntent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        TestHost.waitFor(visible(comparator, R.id.layout_product2_loaded));

        // The comparison table has five groups. Group 1's first child is the calories row checked
        // below.
        assertEquals(5, comparator.adapter.getGroupCount());
        assertEquals("Caseína Noche", ((TextView) comparator.findViewById(R.id.tv_comparison_product_2)).getText().toString());
        assertEquals("37,99€", ((TextView) comparator.findViewById(R.id.tv_price_product_2)).getText().toString());
        ComparatorRow calories = (ComparatorRow) comparator.adapter.getChild(1, 0);
        // The values follow the slot order: index 0 holds 1002's calories and index 1 holds
        // 1003's.
        assertEquals("121 Kcal", calories.getValues().get(0));
        assertEquals("110 Kcal", calories.getValues().get(1));
    }

    /**
     * Builds a waitFor condition that is true once the view with this id in the activity is
     * VISIBLE.
     */
    static Callable<Boolean> visible(final Activity a, final int id) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return a.findViewById(id).getVisibility() == View.VISIBLE;
            }
        };
    }
}
