/*
 * Robolectric tests for the featured-products screens, each running against a server started
 * before it. The list helper polls an activity's fragments until a list of the requested kind has
 * loaded rows. The tests then check row counts, first product ids and rating order. They also
 * follow a category tap through the intent it starts into the ranking screen, and check that a
 * campaign's name reaches the action bar.
 */
package com.symerix.cms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.symerix.AppTestRunner;
import com.symerix.R;
import com.symerix.TestHost;
import com.symerix.catalog.products.Product;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** Featured products (recommended, top, new), the best sellers of a category and a campaign's products. */
@RunWith(AppTestRunner.class)
public class FeaturedTest {

    /**
     * Runs before each test so that every screen's requests have a server to load from.
     */
    @Before
    public void server() throws Exception {
        TestHost.startServer();
    }

    /** The list of the page that shows this kind of products, once it has loaded. */
    static ListView list(final android.support.v4.app.FragmentActivity a, final int type, final int id) throws Exception {
        // A one-element array lets the anonymous Callable hand back the list it finds, because a
        // captured local must be final.
        final ListView[] found = new ListView[1];
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Fragment f : a.getSupportFragmentManager().getFragments()) {
                    // A negative type selects the categories page instead of a product list. Any
                    // other value must equal the fragment's type field.
                    boolean match = type < 0 ? f instanceof com.symerix.catalog.CategoriesFragment
                            : f instanceof ProductListFragment && ((ProductListFragment) f).type == type;
                    // Each matching fragment that has a view overwrites the previous find, so the
                    // last one in the manager's order wins.
                    if (match && f.getView() != null) found[0] = (ListView) f.getView().findViewById(id);
                }
                // True only once the adapter has at least one row, so callers get loaded data
                // rather than an empty list.
                return found[0] != null && found[0].getAdapter() != null && found[0].getAdapter().getCount() > 0;
            }
        });
        return found[0];
    }

    static String first(ListView list) {
        // Expects Product items and a non-empty adapter, which list() guarantees before returning.
        return ((Product) list.getAdapter().getItem(0)).getId();
    }

    static void tap(ListView list, int position) {
        // Builds the row view through the adapter, so the click listener gets a real view,
        // position and id, as with a user tap.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
    }

    @Test
    public void featuredTabsAndTopOfCategory() throws Exception {
        // As the home screen's button opens it: the "new" tab.
        Intent intent = new Intent().setClass(RuntimeEnvironment.getApplication(), FeaturedProductsActivity.class);
        // Tab indexes start at zero: the later clicks on children 0 and 1 open the recommended and
        // top pages, so 2 is the third tab.
        intent.putExtra("index", 2);
        FeaturedProductsActivity a = TestHost.open(intent);
        ListView newest = list(a, ProductListFragment.NEW, R.id.lv_cms_products);
        assertEquals(6, newest.getAdapter().getCount());
        assertEquals("1007", first(newest));
        // The tabs of the strip switch the pages.
        android.view.ViewGroup tabs = (android.view.ViewGroup) ((android.view.ViewGroup) a.findViewById(R.id.featured_products_sliding_tabs)).getChildAt(0);
        // Checks the label on child 1 before it is clicked, which confirms the strip's order.
        assertEquals(a.getString(R.string.cms_featured_tab_top), ((TextView) tabs.getChildAt(1)).getText().toString());
        tabs.getChildAt(0).performClick();
        // Recommended: the best rated (8.5 or more), best first.
        ListView recommended = list(a, ProductListFragment.RECOMMENDED, R.id.lv_cms_products);
        // Starting at 10 means the first mean only has to reach 8.5. Each later mean must not
        // exceed the one before it, so 9.2 then 8.8 passes and 8.8 then 9.2 fails.
        double last = 10;
        for (int i = 0; i < recommended.getAdapter().getCount(); i++) {
            double mean = Double.parseDouble(((Product) recommended.getAdapter().getItem(i)).getReviewMean());
            assertTrue(mean >= 8.5 && mean <= last);
            last = mean;
        }
        tabs.getChildAt(1).performClick();
        // Passing -1 makes list() look for the categories fragment, whose list has a different
        // view id.
        ListView categories = list(a, -1, R.id.lv_categories);
        tap(categories, 0);
        Intent top = TestHost.nextStarted(a);
        assertEquals(TopProductsActivity.class.getName(), top.getComponent().getClassName());
        // The tapped category's id travels as a string extra, not an int.
        assertEquals("10", top.getStringExtra("id_category"));
        TopProductsActivity ranking = TestHost.open(top);
        assertEquals("Proteínas", ((TextView) ranking.findViewById(R.id.tv_top_subtitle)).getText().toString());
        ListView ranked = list(ranking, ProductListFragment.TOPS, R.id.lv_cms_products);
        assertEquals(6, ranked.getAdapter().getCount());
        assertEquals("1002", first(ranked));
    }

    @Test
    public void campaignProductsWithNameAsSubtitle() throws Exception {
        // As a home slide of a campaign opens it.
        Intent intent = new Intent().setClass(RuntimeEnvironment.getApplication(), CampaignProductsActivity.class);
        // Both campaign values are string extras, and the name is asserted as the action bar
        // subtitle.
        intent.putExtra("id_campaign", "7");
        intent.putExtra("name_campaign", "Semana proteica");
        CampaignProductsActivity a = TestHost.open(intent);
        assertEquals("Semana proteica", a.getSupportActionBar().getSubtitle());
        ListView products = list(a, ProductListFragment.CAMP_PRODUCTS, R.id.lv_cms_products);
        assertEquals(3, products.getAdapter().getCount());
    }
}
