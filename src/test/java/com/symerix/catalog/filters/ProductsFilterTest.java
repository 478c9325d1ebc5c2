/*
 * Tests ProductsFilterActivity opened with the "Proteínas" category extras, the FiltersActivity it
 * starts, and the advanced FilterSelectionsActivity and FilterWordsActivity screens. The tests
 * chain screens: they take the intent a screen started, open it, act on it, then deliver the
 * child's result back to the parent with returnTo. Waits are conditions handed to
 * TestHost.waitFor: a list's exact count, the filter screen's count line, a productPages field, or
 * the stored order. The rotation tests rebuild screens through Robolectric
 * ActivityController.recreate and check that filtering still works afterwards. The last test
 * checks SelectedFilters JSON and FilterItem.parseTree directly, without any screen.
 */
package com.symerix.catalog.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.symerix.AppTestRunner;
import com.symerix.R;
import com.symerix.TestHost;
import com.symerix.catalog.Ingredient;
import com.symerix.catalog.filters.advanced.FilterSelectionsActivity;
import com.symerix.catalog.filters.advanced.FilterWordsActivity;
import com.symerix.catalog.products.Product;
import com.symerix.catalog.products.product.ProductActivity;
import com.symerix.prefs.AppPreferences;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The product list of a category, its order, and the filter screens it opens. */
@RunWith(AppTestRunner.class)
public class ProductsFilterTest {

    /**
     * Runs before every test, so the server is up before proteins or any controller loads data.
     */
    @Before
    public void server() throws Exception {
        TestHost.startServer();
    }

    /** As CategoriesFragment opens the products of "Proteínas" (with its subcategories). */
    static ProductsFilterActivity proteins() throws Exception {
        // Waits for six rows, so every test built on proteins begins from the unfiltered list.
        ProductsFilterActivity a = TestHost.open(proteinsIntent());
        shown(a, R.id.lv_simple_products, 6);
        return a;
    }

    static Intent proteinsIntent() {
        // The extras copy those the categories tab sends for a category with children: the string
        // id "10", its name and the catproducts filter type.
        Intent intent = new Intent().setClass(RuntimeEnvironment.getApplication(), ProductsFilterActivity.class);
        intent.putExtra("filter_id", "10");
        intent.putExtra("filter_name", "Proteínas");
        intent.putExtra("filter_type", "wsfilter/catproducts");
        return intent;
    }

    /** Waits until the list shows the number of products. */
    static ListView shown(final Activity a, final int id, final int count) throws Exception {
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListView list = (ListView) a.findViewById(id);
                return list != null && list.getAdapter() != null && list.getAdapter().getCount() == count;
            }
        });
        return (ListView) a.findViewById(id);
    }

    static void waitFor(final Callable<Boolean> c) throws Exception {
        TestHost.waitFor(c);
    }

    /**
     * Fails with ClassCastException if the adapter holds anything other than Product.
     */
    static String id(ListView list, int position) {
        return ((Product) list.getAdapter().getItem(position)).getId();
    }

    /**
     * Uses a freshly built row view, so positions that are not laid out can still be tapped.
     */
    static void tap(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
    }

    /** The filter screen's intent, as the list's "filters" button starts it. */
    static Intent openFilters(ProductsFilterActivity list) throws Exception {
        // The button is clicked on the list screen itself, and nextStarted reads the intent that
        // click started.
        list.findViewById(R.id.layout_products_filter_open_filters).performClick();
        return TestHost.nextStarted(list);
    }

    static Object field(Object o, String name) {
        // Reads private fields by name through ReflectionHelpers, so renaming such a field breaks
        // the tests only at run time.
        return org.robolectric.util.ReflectionHelpers.getField(o, name);
    }

    /** The count line of the filter screen once it shows this number. */
    static void counted(final FiltersActivity f, final int n) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both parts must hold: the count layout is visible, and the text equals
                // String.valueOf(n) exactly, so "3 results" would never match 3.
                return f.findViewById(R.id.layout_filters_num_results).getVisibility() == View.VISIBLE
                        && ((TextView) f.findViewById(R.id.tv_filters_num_results)).getText().toString().equals(String.valueOf(n));
            }
        });
    }

    /** Returns the sub-screen's result to the screen that started it, as the system does. */
    static void returnTo(Activity parent, Intent started, Activity child) {
        // The child must already be finishing with RESULT_OK; otherwise the test fails before
        // anything is delivered.
        assertTrue(child.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(child).getResultCode());
        // receiveResult hands the child's code and data to the parent as a result for the same
        // intent that started the child.
        shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    @Test
    public void listCountsTogglesGridOrdersAndOpensProduct() throws Exception {
        final ProductsFilterActivity a = proteins();
        // The subtitle is the count, a space, then the results string, here "6 " plus that string.
        assertEquals("6 " + a.getString(R.string.filter_activity_results), a.getSupportActionBar().getSubtitle());
        // The first click shows the grid and stores the grid choice in AppPreferences; the second
        // click hides the grid again.
        a.findViewById(R.id.img_products_filter_view_as).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.gv_simple_products).getVisibility());
        assertTrue(new AppPreferences(a).isViewProductsAsGrid());
        a.findViewById(R.id.img_products_filter_view_as).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.gv_simple_products).getVisibility());
        // Best sellers first; "price up" re-filters on the server.
        final ListView list = shown(a, R.id.lv_simple_products, 6);
        // "1002" heads the default order; spinner index 1 is the order the comment above calls
        // price up.
        assertEquals("1002", id(list, 0));
        ((Spinner) a.findViewById(R.id.spinner_products_filter_order)).setSelection(1);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for both the re-filtered rows, with "1009" last, and the stored order 1,
                // so the check does not pass on the old list.
                return id(list, 5).equals("1009") && a.selectedFilters.getOrder() == 1;
            }
        });
        tap(list, 0);
        Intent product = TestHost.nextStarted(a);
        assertEquals(ProductActivity.class.getName(), product.getComponent().getClassName());
        // Compared with row 0 after the reorder, so the product opened must match the current
        // first row.
        assertEquals(id(list, 0), product.getStringExtra("id_product"));
    }

    @Test
    public void filtersByManufacturerAndPriceThenClear() throws Exception {
        final ProductsFilterActivity list = proteins();
        Intent toFilters = openFilters(list);
        final FiltersActivity f = TestHost.open(toFilters);
        ViewPager pager = (ViewPager) f.findViewById(R.id.filters_viewpager);
        // For a category list the pager has only manufacturers and advanced pages; the count line
        // stays hidden until something is picked.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(f.getString(R.string.filter_manufacturers), pager.getAdapter().getPageTitle(0));
        assertEquals(f.getString(R.string.filter_advanced), pager.getAdapter().getPageTitle(1));
        assertEquals(View.GONE, f.findViewById(R.id.layout_filters_num_results).getVisibility());
        // The tree: "all" first, then each manufacturer with its count; Norte Labs has three.
        ListView makers = shown(f, R.id.lv_simple_filter, 5);
        // Searched by name because the test does not fix the manufacturers' order; if the name is
        // missing, norte stays -1 and getItem(-1) fails.
        int norte = -1;
        for (int i = 0; i < 5; i++) {
            if (((FilterItem) makers.getAdapter().getItem(i)).getName().equals("Norte Labs")) norte = i;
        }
        assertEquals(3, ((FilterItem) makers.getAdapter().getItem(norte)).getProductCount());
        tap(makers, norte);
        // The filter screen's count after the tap must equal the count shown in the tree row.
        counted(f, 3);
        // Price up to 30: the seek bar runs from the cheapest to the dearest price.
        SeekBar price = (SeekBar) f.findViewById(R.id.seek_adv_filter_price);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(price).getOnSeekBarChangeListener();
        // The listener is called directly, so the bar's own progress is never set. Progress is the
        // price minus getPriceMaxMin, so the bar's zero is the cheapest price; for example, with a
        // cheapest price of 18, progress 12 stands for 30.
        drag.onProgressChanged(price, 30 - f.advancedOptions.getPriceMaxMin(), true);
        // onStopTrackingTouch is what leads to the re-count checked next; onProgressChanged alone
        // is followed by no check.
        drag.onStopTrackingTouch(price);
        counted(f, 2);
        // OK must finish the screen with RESULT_OK, which returnTo asserts before delivering the
        // result to the list.
        shadowOf(f).clickMenuItem(R.id.action_ok);
        returnTo(list, toFilters, f);
        shown(list, R.id.lv_simple_products, 2);
        // The clear button appears only with filters active; clearing resets the manufacturer to
        // "" and the price to 0 and brings back all six rows.
        assertEquals(View.VISIBLE, list.findViewById(R.id.layout_products_filter_clear).getVisibility());
        list.findViewById(R.id.layout_products_filter_clear).performClick();
        shown(list, R.id.lv_simple_products, 6);
        assertEquals("", list.selectedFilters.getManufacturerId());
        assertEquals(0, list.selectedFilters.getPriceMax());
    }

    @Test
    public void rotatedListAndFilterScreenStillFilter() throws Exception {
        // setup() takes the activity through create, start, resume and visible, and recreate()
        // rebuilds it as a configuration change does.
        ActivityController<ProductsFilterActivity> list = Robolectric.buildActivity(ProductsFilterActivity.class, proteinsIntent()).setup();
        shown(list.get(), R.id.lv_simple_products, 6);
        // A rotation reloads the list with its filter button, and the filter screen its tabs.
        list.recreate();
        shown(list.get(), R.id.lv_simple_products, 6);
        // The filter screen is built from the intent the recreated list started, so the button is
        // exercised after rotation.
        ActivityController<FiltersActivity> filters = Robolectric.buildActivity(FiltersActivity.class, openFilters(list.get())).setup();
        filters.recreate();
        ListView makers = shown(filters.get(), R.id.lv_simple_filter, 5);
        for (int i = 0; i < 5; i++) {
            // The tap happens inside the loop; if the name is absent, nothing is tapped and the
            // wait in counted fails.
            if (((FilterItem) makers.getAdapter().getItem(i)).getName().equals("Norte Labs")) tap(makers, i);
        }
        counted(filters.get(), 3);
    }

    @Test
    public void selectionsPickFlavourAndWordsExcludeIngredient() throws Exception {
        ProductsFilterActivity list = proteins();
        Intent toFilters = openFilters(list);
        FiltersActivity f = TestHost.open(toFilters);
        // Flavours: picking chocolate leaves two products.
        f.findViewById(R.id.layout_adv_filter_flavors).performClick();
        Intent started = TestHost.nextStarted(f);
        // Here filter_type is an int extra (2 for flavours), unlike the string filter_type the
        // list screen takes.
        assertEquals(2, started.getIntExtra("filter_type", -1));
        final FilterSelectionsActivity flavours = TestHost.open(started);
        ListView options = shown(flavours, R.id.lv_filter_options, 4);
        int chocolate = -1;
        for (int i = 0; i < 4; i++) {
            if (((com.symerix.catalog.filters.advanced.FilterOption) options.getAdapter().getItem(i)).getKey().equals("Chocolate")) chocolate = i;
        }
        tap(options, chocolate);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // OK is pressed only once productPages is set, so the pick's filtering has
                // finished before the result goes back.
                return field(flavours, "productPages") != null;
            }
        });
        shadowOf(flavours).clickMenuItem(R.id.action_ok);
        returnTo(f, started, flavours);
        counted(f, 2);
        // Ingredients: excluding micellar casein (in both chocolate products but one) leaves one.
        f.findViewById(R.id.layout_adv_filter_ing_excluded).performClick();
        Intent words = TestHost.nextStarted(f);
        assertEquals(FilterWordsActivity.class.getName(), words.getComponent().getClassName());
        // Type 1 opens the words screen for excluded ingredients.
        assertEquals(1, words.getIntExtra("filter_type", -1));
        final FilterWordsActivity exclude = TestHost.open(words);
        // All 19 ingredients are listed first; the text "case" narrows the list to a single row.
        shown(exclude, R.id.lv_filter_words, 19);
        ((EditText) exclude.findViewById(R.id.et_filter_words)).setText("case");
        ListView found = shown(exclude, R.id.lv_filter_words, 1);
        tap(found, 0);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return field(exclude, "productPages") != null;
            }
        });
        // The tapped word is stored as an excluded ingredient with id "4", and one chosen chip is
        // shown for it.
        ArrayList<Ingredient> excluded = ((SelectedFilters) field(exclude, "selectedFilters")).getExcludedIngredients();
        assertEquals("4", excluded.get(0).getId());
        assertEquals(1, ((android.widget.LinearLayout) exclude.findViewById(R.id.layout_filter_words_chosen)).getChildCount());
        shadowOf(exclude).clickMenuItem(R.id.action_ok);
        returnTo(f, words, exclude);
        counted(f, 1);
        // Back on the list, later orders keep every filter (the ingredient too).
        shadowOf(f).clickMenuItem(R.id.action_ok);
        returnTo(list, toFilters, f);
        shown(list, R.id.lv_simple_products, 1);
        final Spinner order = (Spinner) list.findViewById(R.id.spinner_products_filter_order);
        // Each order waits both for the stored order and for the loading bar to go away, then
        // requires the single row again; the last assertion shows the exclusion survived both
        // re-filters.
        for (final int o : new int[] {1, 2}) {
            order.setSelection(o);
            // An effectively final copy, because the anonymous Callable cannot capture the
            // reassigned-looking local.
            final ProductsFilterActivity l = list;
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return l.selectedFilters.getOrder() == o && !l.loadingBar.isShown();
                }
            });
            shown(list, R.id.lv_simple_products, 1);
        }
        assertEquals("4", list.selectedFilters.getExcludedIngredients().get(0).getId());
    }

    @Test
    public void rotatedSelectionsKeepListAndPick() throws Exception {
        FiltersActivity f = TestHost.open(openFilters(proteins()));
        f.findViewById(R.id.layout_adv_filter_flavors).performClick();
        Intent started = TestHost.nextStarted(f);
        // Built through a controller so this screen can be recreated while its pick is still
        // filtering.
        ActivityController<FilterSelectionsActivity> c = Robolectric.buildActivity(FilterSelectionsActivity.class, started).setup();
        ListView options = shown(c.get(), R.id.lv_filter_options, 4);
        for (int i = 0; i < 4; i++) {
            if (((com.symerix.catalog.filters.advanced.FilterOption) options.getAdapter().getItem(i)).getKey().equals("Chocolate")) tap(options, i);
        }
        // Rotated while the pick is filtering: the list, the pick and its products come back.
        c.recreate();
        // c.get() after recreate returns the new instance; references to the old one would be
        // stale.
        final FilterSelectionsActivity flavours = c.get();
        shown(flavours, R.id.lv_filter_options, 4);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return field(flavours, "productPages") != null;
            }
        });
        shadowOf(flavours).clickMenuItem(R.id.action_ok);
        returnTo(f, started, flavours);
        counted(f, 2);
    }

    @Test
    public void selectedFiltersToJsonAndTreeOrder() throws Exception {
        // fromJson reads a flat object, while toJson splits the same state into basic_values and
        // advanced_values under different key names (current_order becomes order).
        SelectedFilters s = SelectedFilters.fromJson(RuntimeEnvironment.getApplication(), new JSONObject(
                "{\"manufacturer_id\":\"5\",\"category_id\":\"10\",\"current_order\":2,"
                        + "\"advanced_values\":{\"price_max\":30,\"flavors\":[\"Chocolate\"]}}"));
        ArrayList<Ingredient> in = new ArrayList<>();
        in.add(new Ingredient("Cacao", "3"));
        s.setIncludedIngredients(in);
        JSONObject json = s.toJson();
        JSONObject basic = json.getJSONObject("basic_values");
        JSONObject adv = json.getJSONObject("advanced_values");
        // With this input toJson writes section_id "1".
        assertEquals("1", basic.getString("section_id"));
        assertEquals("5", basic.getString("manufacturer_id"));
        assertEquals(2, basic.getInt("order"));
        assertEquals(30, adv.getInt("price_max"));
        assertEquals("Chocolate", adv.getJSONArray("flavors").getString(0));
        // Included ingredients are written as their ids, and an empty excluded list is still
        // written as an empty array.
        assertEquals("3", adv.getJSONArray("ing_included").getString(0));
        assertEquals(0, adv.getJSONArray("ing_excluded").length());
        // clearSelections resets advanced values such as price_max to 0 but keeps category_id "10"
        // in the basic values.
        s.clearSelections();
        assertEquals(0, s.toJson().getJSONObject("advanced_values").getInt("price_max"));
        assertEquals("10", s.toJson().getJSONObject("basic_values").getString("category_id"));

        // Parsed from level 0 depth first, parent before children, with each child one level
        // deeper; the number 7 in children is not an object and yields no item.
        ArrayList<FilterItem> tree = FilterItem.parseTree(new JSONObject(
                "{\"id\":\"r\",\"name\":\"root\",\"children\":[{\"id\":\"a\",\"children\":[{\"id\":\"a1\"}]},7,{\"id\":\"b\"}]}"), 0);
        StringBuilder order = new StringBuilder();
        // Each item appends its id and then its level, so "a12" is a1 at level 2, not a separate
        // id.
        for (FilterItem i : tree) order.append(i.getId()).append(i.getLevel()).append(' ');
        assertEquals("r0 a1 a12 b1 ", order.toString());
    }
}
