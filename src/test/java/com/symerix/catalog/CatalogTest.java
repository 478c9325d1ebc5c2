/*
 * Drives CatalogActivity under AppTestRunner, one test per catalog tab, with the test server
 * started before each test. Each test opens the activity with an "index" extra and waits for a
 * list adapter to reach an exact row count. It then reads text from freshly built rows, or taps
 * rows and checks the intent the activity started next. The static helpers catalog, rows, tap and
 * text are shared by all three tests, and rows must succeed before tap or text, since both read
 * the adapter. The ingredients test computes a touch point on the side index and follows the
 * product chain into the filter pager.
 */
package com.symerix.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import com.android.volley.toolbox.NetworkImageView;
import com.symerix.AppTestRunner;
import com.symerix.R;
import com.symerix.TestHost;
import com.symerix.catalog.filters.ProductsFilterActivity;
import com.symerix.utils.indexlist.IndexableListView;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The catalog tabs (categories, manufacturers, ingredients), opened as the drawer opens them. */
@RunWith(AppTestRunner.class)
public class CatalogTest {

    /**
     * Runs before every test, so each one has the server up before any activity loads data from
     * it.
     */
    @Before
    public void server() throws Exception {
        TestHost.startServer();
    }

    /** The drawer's catalog entries: index 0, 1 or 2 picks the tab. */
    static Activity catalog(int index) throws Exception {
        // Built against the Robolectric application with an explicit class; the int "index" extra
        // chooses the tab, and this helper does nothing to check the value.
        Intent intent = new Intent().setClass(org.robolectric.RuntimeEnvironment.getApplication(), CatalogActivity.class);
        intent.putExtra("index", index);
        return TestHost.open(intent);
    }

    /** Waits until the list shows the number of rows. */
    static ListView rows(final Activity a, final int id, final int count) throws Exception {
        // The condition holds only when the view exists, has an adapter, and the count equals the
        // expected number exactly, so a list with more rows never satisfies it.
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListView list = (ListView) a.findViewById(id);
                return list != null && list.getAdapter() != null && list.getAdapter().getCount() == count;
            }
        });
        // Looked up again after the wait, because the anonymous Callable cannot hand the view
        // back.
        return (ListView) a.findViewById(id);
    }

    /**
     * Builds a new row with getView(position, null, list) instead of using a laid-out child, so it
     * also works for rows that are off screen; the id passed along is the adapter's id for that
     * position.
     */
    static void tap(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
    }

    /**
     * Throws ClassCastException if the id is not a TextView, or NullPointerException if the row
     * has no such view.
     */
    static String text(ListView list, int position, int id) {
        return ((android.widget.TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void categoriesOpenSubcategoriesOrProducts() throws Exception {
        Activity catalog = catalog(0);
        ListView top = rows(catalog, R.id.lv_categories, 4);
        assertEquals("Proteínas", text(top, 0, R.id.tv_row_category));
        // A leaf opens its products.
        tap(top, 1);
        // Each nextStarted call sits right after its own tap, so the leaf's intent is checked
        // before the category tap starts another.
        Intent leaf = TestHost.nextStarted(catalog);
        assertEquals(ProductsFilterActivity.class.getName(), leaf.getComponent().getClassName());
        // Ids are compared through getStringExtra, so an id stored as an int extra would read as
        // null and fail here.
        assertEquals("11", leaf.getStringExtra("filter_id"));
        assertEquals("wsfilter/catproducts", leaf.getStringExtra("filter_type"));
        // A category with children opens them, "see all" first.
        tap(top, 0);
        Intent sub = TestHost.nextStarted(catalog);
        assertEquals(SubCategoriesActivity.class.getName(), sub.getComponent().getClassName());
        // Opening the started intent gives the subcategory screen exactly the extras the category
        // tap put in it.
        Activity subcategories = TestHost.open(sub);
        ListView children = rows(subcategories, R.id.lv_categories, 4);
        // Row 0 is the see-all entry taken from a string resource, so the real children begin at
        // row 1.
        assertEquals(subcategories.getString(R.string.subcategory_see_all), text(children, 0, R.id.tv_row_category));
        assertEquals("Whey", text(children, 1, R.id.tv_row_category));
        tap(children, 0);
        Intent all = TestHost.nextStarted(subcategories);
        // See all carries the parent's id "10" and name rather than a child's.
        assertEquals("10", all.getStringExtra("filter_id"));
        assertEquals("Proteínas", all.getStringExtra("filter_name"));
    }

    @Test
    public void manufacturersSortedByNameWithImages() throws Exception {
        Activity catalog = catalog(1);
        ListView list = rows(catalog, R.id.lv_manufacturers, 4);
        // Rows 0 and 3 pin the first and last of the four names, which checks the ordering at both
        // ends.
        assertEquals("Atlas Sport", text(list, 0, R.id.tv_row_manufacturer));
        assertEquals("Sierra Nutrition", text(list, 3, R.id.tv_row_manufacturer));
        NetworkImageView image = (NetworkImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.img_row_manufacturer);
        // mUrl is read by reflection by field name; endsWith keeps the check independent of the
        // server's host and port.
        assertTrue(((String) org.robolectric.util.ReflectionHelpers.getField(image, "mUrl")).endsWith("/atlas-sport.png"));
        tap(list, 0);
        Intent products = TestHost.nextStarted(catalog);
        assertEquals("7", products.getStringExtra("filter_id"));
        assertEquals("wsfilter/manproducts", products.getStringExtra("filter_type"));
    }

    @Test
    public void ingredientsIndexJumpsToLetter() throws Exception {
        Activity catalog = catalog(2);
        // The cast requires lv_ingredients to be an IndexableListView.
        final IndexableListView list = (IndexableListView) rows(catalog, R.id.lv_ingredients, 19);
        // The touch geometry below uses getWidth and getHeight, so the list must be laid out
        // first; with a height of 0 the slot size would come out negative.
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getHeight() > 0 && list.getChildCount() > 0;
            }
        });
        // Drawing shows the side index; a touch on its "D" slot (section 4 of "#A..Z") jumps there.
        list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)));
        // The index strip gives its 27 slots the height minus four margins. For example, with
        // density 1 and height 580: margin is 10, slot is (580 - 40) / 27 = 20, and y = 20 + 4.5 *
        // 20 = 110, the middle of the fifth slot after # A B C.
        float density = catalog.getResources().getDisplayMetrics().density;
        float margin = 10 * density;
        float slot = (list.getHeight() - 4 * margin) / 27f;
        float x = list.getWidth() - margin - 5 * density;
        float y = 2 * margin + 4.5f * slot;
        // DOWN and UP share one down time and one point, with the UP 10 ms later, so together they
        // form a tap.
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        // Each check measures and lays out the list at its current size, so that
        // getFirstVisiblePosition reflects the jump before it is read.
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                list.measure(android.view.View.MeasureSpec.makeMeasureSpec(list.getWidth(), android.view.View.MeasureSpec.EXACTLY),
                        android.view.View.MeasureSpec.makeMeasureSpec(list.getHeight(), android.view.View.MeasureSpec.EXACTLY));
                list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
                return list.getFirstVisiblePosition() > 0;
            }
        });
        // Relies on the adapter item's toString returning the ingredient name.
        assertEquals("Dextrosa", list.getAdapter().getItem(list.getFirstVisiblePosition()).toString());
        // tap uses adapter position 0, not the first visible row, so the "17" below belongs to the
        // list's first ingredient.
        tap(list, 0);
        Intent products = TestHost.nextStarted(catalog);
        assertEquals("17", products.getStringExtra("filter_id"));
        assertEquals("wsfilter/ingproducts", products.getStringExtra("filter_type"));
        // Its products; their filters have both trees and the advanced page.
        ProductsFilterActivity filtered = TestHost.open(products);
        rows(filtered, R.id.lv_simple_products, 1);
        filtered.findViewById(R.id.layout_products_filter_open_filters).performClick();
        Activity filters = TestHost.open(TestHost.nextStarted(filtered));
        android.support.v4.view.PagerAdapter pages = ((android.support.v4.view.ViewPager) filters.findViewById(R.id.filters_viewpager)).getAdapter();
        // Three pages here, against two for the category list in ProductsFilterTest; that test
        // shows there is no categories page when filtering a category.
        assertEquals(3, pages.getCount());
        assertEquals(filters.getString(R.string.filter_categories), pages.getPageTitle(0));
        assertEquals(filters.getString(R.string.filter_manufacturers), pages.getPageTitle(1));
        assertEquals(filters.getString(R.string.filter_advanced), pages.getPageTitle(2));
    }
}
