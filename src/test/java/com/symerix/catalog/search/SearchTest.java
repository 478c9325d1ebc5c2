/*
 * Tests the search screen through its intent extras and its query field. A plain open lists last
 * seen products, while the COMPARE_MODE or SHOP_MODE extra makes a tap on a result finish the
 * screen with the pick as its result. Every open waits for the spinner to be gone, so a late
 * last-seen reply cannot overwrite search results. Typing is simulated with setText, and shows
 * polls the list until its row count, and the first product id when given, match.
 */
package com.symerix.catalog.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.symerix.AppTestRunner;
import com.symerix.R;
import com.symerix.TestHost;
import com.symerix.catalog.products.Product;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The search screen: last seen, search as the user types, and the compare and shop modes. */
@RunWith(AppTestRunner.class)
public class SearchTest {

    /**
     * Runs before each test so last-seen and search queries are answered.
     */
    @Before
    public void server() throws Exception {
        TestHost.startServer();
    }

    /**
     * The mode is used as an extra name set to true; null opens the plain search screen.
     */
    static SearchActivity search(String mode) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class);
        if (mode != null) intent.putExtra(mode, true);
        return open(intent);
    }

    /**
     * Opens the search screen and waits for its last-seen load to end, as the user sees the list
     * settle before typing: a late last-seen reply would replace a search's results.
     */
    public static SearchActivity open(Intent intent) throws Exception {
        final SearchActivity a = TestHost.open(intent);
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return a.findViewById(R.id.pb_searching).getVisibility() == android.view.View.GONE;
            }
        });
        return a;
    }

    /** Waits until the product list shows the number of rows (and the first id, when given). */
    static ListView shows(final Activity a, final int count, final String first) throws Exception {
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListView list = (ListView) a.findViewById(R.id.lv_simple_products);
                // The first id is only checked when one is given, so a count of 0 with a null
                // first never reads item 0 of an empty adapter.
                return list != null && list.getAdapter() != null && list.getAdapter().getCount() == count
                        && (first == null || ((Product) list.getAdapter().getItem(0)).getId().equals(first));
            }
        });
        // The list is looked up again and returned, so callers can tap a row of the same view the
        // wait checked.
        return (ListView) a.findViewById(R.id.lv_simple_products);
    }

    static void tap(ListView list, int position) {
        // The row is built through the adapter instead of taken from laid-out children, so any
        // position works. The adapter's item id is passed as a ListView would pass it.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
    }

    @Test
    public void lastSeenThenSearchAsTyped() throws Exception {
        // Logging in gives the screen a user whose last seen products it can load.
        TestHost.logIn();
        final SearchActivity a = search(null);
        // Ana's last seen products, latest first.
        final ListView list = (ListView) a.findViewById(R.id.lv_simple_products);
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() > 0;
            }
        });
        // Before any typing, the mode label shows the visited tab title.
        assertEquals(a.getString(R.string.tab_search_visited), ((android.widget.TextView) a.findViewById(R.id.tv_search_mode)).getText().toString());
        EditText input = (EditText) a.findViewById(R.id.et_tab_search);
        input.setText("w");
        // A single letter gives an empty list.
        shows(a, 0, null);
        // Each edit cancels the query before it: only the last one's products show.
        input.setText("ca");
        input.setText("whey");
        // Three rows led by 1002 belong to "whey", so neither of the earlier queries left rows
        // behind.
        shows(a, 3, "1002");
        input.setText("caseína noche");
        shows(a, 1, "1003");
    }

    @Test
    public void deletingToOneLetterHidesSpinner() throws Exception {
        SearchActivity a = search(null);
        EditText input = (EditText) a.findViewById(R.id.et_tab_search);
        // Deleting a letter cancels the search, so its spinner goes too.
        input.setText("wh");
        input.setText("w");
        shows(a, 0, null);
        // Once the one-letter state has settled, the progress bar is GONE.
        assertEquals(android.view.View.GONE, a.findViewById(R.id.pb_searching).getVisibility());
    }

    @Test
    public void compareModeAddsPickToComparator() throws Exception {
        final SearchActivity a = search("COMPARE_MODE");
        // Compare mode marks itself with the comparator subtitle in the action bar.
        assertEquals(a.getString(R.string.comparator_search_title), a.getSupportActionBar().getSubtitle());
        ((EditText) a.findViewById(R.id.et_tab_search)).setText("isotonico");
        // Finishing is polled here, while shop mode checks it right after the tap, so in compare
        // mode the finish can come after the click returns.
        tap(shows(a, 1, "1008"), 0);
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return a.isFinishing();
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // Compare mode returns only the product id, as the string extra pid.
        assertEquals("1008", shadowOf(a).getResultIntent().getStringExtra("pid"));
    }

    @Test
    public void shopModeReturnsPickedProduct() throws Exception {
        SearchActivity a = search("SHOP_MODE");
        ((EditText) a.findViewById(R.id.et_tab_search)).setText("bidon");
        tap(shows(a, 1, "2004"), 0);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // Shop mode returns the whole product as a Serializable extra, not just its id.
        assertEquals("2004", ((Product) shadowOf(a).getResultIntent().getSerializableExtra("product")).getId());
    }
}
