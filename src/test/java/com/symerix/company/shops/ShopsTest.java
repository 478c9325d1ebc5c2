/*
 * Tests the shop features against a server started before each test: parsing a shop's coordinates
 * from JSON, and region search by spinners or, with a stored geozone, with an embedded list.
 * Location search yields a distance-ordered list whose rows open a shop's detail and availability.
 * It also covers a deep link by shop id, availability in other shops after a product search
 * returns, and the map screen's markers, camera, type and info-window clicks. listOf waits for a
 * tagged fragment's shops, and most flows follow the next started intent into the following
 * activity.
 */
package com.symerix.company.shops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.symerix.AppTestRunner;
import com.symerix.R;
import com.symerix.TestHost;
import com.symerix.catalog.products.Product;
import com.symerix.catalog.search.SearchActivity;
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
import org.robolectric.shadows.ShadowActivity;

/** Shop search, list and detail, availability in a shop and the shops map; the shop's coordinates. */
@RunWith(AppTestRunner.class)
public class ShopsTest {

    @Before
    public void server() throws Exception {
        TestHost.startServer();
    }

    /**
     * The screen must be a FragmentActivity. The tag depends on the screen: the list activity uses
     * "shops_fragment" and the search screen embeds "shop_search_fragment".
     */
    static ShopListFragment listOf(final Activity screen, final String tag) throws Exception {
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ShopListFragment f = (ShopListFragment) ((android.support.v4.app.FragmentActivity) screen)
                        .getSupportFragmentManager().findFragmentByTag(tag);
                // Waits only for a non-null list, so an empty result also ends the wait.
                return f != null && f.getShops() != null;
            }
        });
        return (ShopListFragment) ((android.support.v4.app.FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void shopJsonGivesCoordinates() throws Exception {
        // Coordinates arrive as one "latitude,longitude" string, which becomes two doubles
        // compared within 1e-9.
        ShopParser shop = ShopParser.fromJson(new JSONObject("{\"id\":\"7\",\"Coordinates\":\"40.42012,-3.70562\"}"));
        assertEquals(40.42012, shop.getLatitude(), 1e-9);
        assertEquals(-3.70562, shop.getLongitude(), 1e-9);
    }

    @Test
    public void searchWithSeveralRegionsPicksOneAndOpensTheList() throws Exception {
        ShopSearchActivity search = Robolectric.buildActivity(ShopSearchActivity.class).setup().get();
        final View spinners = search.findViewById(R.id.layout_shop_search_multiple_region);
        // The spinner block only becomes visible once the search screen has loaded its regions.
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return spinners.getVisibility() == View.VISIBLE;
            }
        });
        Spinner countries = (Spinner) search.findViewById(R.id.spinner_shops_country);
        assertEquals(2, countries.getAdapter().getCount());
        countries.setSelection(0);
        // Idling the main looper runs the selection callbacks, which fill the region spinner from
        // the chosen country.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Spinner regions = (Spinner) search.findViewById(R.id.spinner_shops_region);
        assertEquals(3, regions.getAdapter().getCount());
        regions.setSelection(1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        search.findViewById(R.id.tv_shop_search_region).performClick();
        Intent list = TestHost.nextStarted(search);
        // Country and region codes are passed as string extras to the list screen.
        assertEquals("ES", list.getStringExtra("country"));
        assertEquals("08", list.getStringExtra("region"));

        ShopListActivity shops = TestHost.open(list);
        ShopListFragment fragment = listOf(shops, "shops_fragment");
        assertEquals(2, fragment.getShops().size());
        assertEquals("Store Diagonal", fragment.getShops().get(0).getName());
    }

    @Test
    public void searchWithOneRegionEmbedsItsList() throws Exception {
        // Stored before the activity is built, so the search screen shows the single-region layout
        // and its embedded list instead of the spinners.
        new AppPreferences(RuntimeEnvironment.getApplication()).setGeozoneId("21");
        ShopSearchActivity search = Robolectric.buildActivity(ShopSearchActivity.class).setup().get();
        ShopListFragment fragment = listOf(search, "shop_search_fragment");
        assertEquals(View.VISIBLE, search.findViewById(R.id.layout_shop_search_simple_region).getVisibility());
        assertEquals("Lisboa", ((TextView) search.findViewById(R.id.tv_shop_search_simple_region)).getText().toString());
        assertEquals("Store Chiado", fragment.getShops().get(0).getName());
    }

    @Test
    public void geoSearchListsShopsByDistanceAndOpensOne() throws Exception {
        ShopSearchActivity search = Robolectric.buildActivity(ShopSearchActivity.class).setup().get();
        // The tap starts a location request, and the shadow LocationManager then delivers the
        // simulated network fix to it.
        search.findViewById(R.id.tv_shop_search_geo).performClick();
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(40.4300);
        here.setLongitude(-3.7030);
        // Gives the fix a current timestamp.
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(here);
        Intent list = TestHost.nextStarted(search);
        // The fix 40.4300, -3.7030 is sent as "40.43,-3.703", with trailing zeros dropped.
        assertEquals("40.43,-3.703", list.getStringExtra("coordinates"));

        ShopListActivity shops = TestHost.open(list);
        ShopListFragment fragment = listOf(shops, "shops_fragment");
        ArrayList<ShopParser> found = fragment.getShops();
        assertEquals("Store Chamberí", found.get(0).getName());
        // Distances are strings parsed as floats and must never decrease pairwise, so 0.3, 1.2,
        // 1.2 passes.
        for (int i = 1; i < found.size(); i++) {
            assertTrue(Float.parseFloat(found.get(i - 1).getDistance()) <= Float.parseFloat(found.get(i).getDistance()));
        }
        ListView rows = (ListView) fragment.getView().findViewById(R.id.lv_shop_list);
        View first = rows.getAdapter().getView(0, null, rows);
        // The row shows the distance string unchanged, followed by " km".
        assertEquals(found.get(0).getDistance() + " km", ((TextView) first.findViewById(R.id.tv_row_shop_distance)).getText().toString());

        // A null view with position 0 works, which shows the item listener relies only on the
        // position.
        rows.performItemClick(null, 0, 0);
        ShopActivity shop = TestHost.open(TestHost.nextStarted(shops));
        // Lets the detail screen finish its queued work before its text views are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Calle De Fuencarral 120", ((TextView) shop.findViewById(R.id.tv_shop_address_a)).getText().toString());
        assertEquals("910 000 102", ((TextView) shop.findViewById(R.id.tv_shop_telephone)).getText().toString());
        assertEquals("10:00 - 20:30", ((TextView) shop.findViewById(R.id.tv_shop_timetable_week)).getText().toString());
        shop.findViewById(R.id.layout_shop_availability).performClick();
        Intent availability = TestHost.nextStarted(shop);
        assertEquals(ShopAvailabilityActivity.class.getName(), availability.getComponent().getClassName());
        // The selected shop is passed as a Serializable extra, so its id survives into the
        // availability screen.
        assertEquals("102", ((ShopParser) availability.getSerializableExtra("shop")).getId());
    }

    @Test
    public void geoSearchTappedTwiceOpensOneList() throws Exception {
        // Two taps before any fix arrives must still lead to a single list screen, which the null
        // check below confirms after idling.
        ShopSearchActivity search = Robolectric.buildActivity(ShopSearchActivity.class).setup().get();
        search.findViewById(R.id.tv_shop_search_geo).performClick();
        search.findViewById(R.id.tv_shop_search_geo).performClick();
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(40.4300);
        here.setLongitude(-3.7030);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(here);
        assertEquals(ShopListActivity.class.getName(), TestHost.nextStarted(search).getComponent().getClassName());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(search).getNextStartedActivity());
    }

    @Test
    public void shopLoadsByIdFromADeepLink() throws Exception {
        Intent link = new Intent(RuntimeEnvironment.getApplication(), ShopActivity.class).putExtra("shop_id", "401");
        // The intent carries only a shop id, so the activity loads the shop itself and the test
        // waits for the telephone view.
        final ShopActivity shop = Robolectric.buildActivity(ShopActivity.class, link).setup().get();
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shop.findViewById(R.id.tv_shop_telephone) != null;
            }
        });
        assertEquals("+351 210 000 401", ((TextView) shop.findViewById(R.id.tv_shop_telephone)).getText().toString());
        // The action bar title is the shop's name in upper case.
        assertEquals("STORE CHIADO", shop.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void availabilityShowsThisShopAndTheOthers() throws Exception {
        ShopParser granVia = ShopParser.fromJson(new JSONObject("{\"id\":\"101\",\"shop_name\":\"Store Gran Vía\"}"));
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ShopAvailabilityActivity.class).putExtra("shop", granVia);
        ShopAvailabilityActivity screen = Robolectric.buildActivity(ShopAvailabilityActivity.class, open).setup().get();
        // Building the screen immediately starts the product search for a result, in shop mode.
        ShadowActivity.IntentForResult search = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(SearchActivity.class.getName(), search.intent.getComponent().getClassName());
        assertTrue(search.intent.getBooleanExtra("SHOP_MODE", false));

        Product chocolate = Product.fromJson(new JSONObject("{\"product_id\":\"1002\",\"product_name\":\"whey protein chocolate\"}"));
        // Delivers a product as if the search returned it. The list of other shops then fills, and
        // the wait below depends on that.
        shadowOf(screen).receiveResult(search.intent, Activity.RESULT_OK, new Intent().putExtra("product", chocolate));
        final ListView others = (ListView) screen.findViewById(R.id.lv_shop_av);
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return others.getAdapter() != null;
            }
        });
        assertEquals(screen.getString(R.string.shops_product_not_available),
                ((TextView) screen.findViewById(R.id.tv_shop_av_product_availability)).getText().toString());
        // This shop reports the product as unavailable, while six other shops are listed, the
        // first of them available.
        assertEquals(6, others.getAdapter().getCount());
        Shop chamberi = (Shop) others.getAdapter().getItem(0);
        assertEquals("Store Chamberí", chamberi.getName());
        assertTrue(chamberi.isAvailable());
    }

    @Test
    public void availabilityKeepsTheProductWhenRotated() throws Exception {
        ShopParser granVia = ShopParser.fromJson(new JSONObject("{\"id\":\"101\",\"shop_name\":\"Store Gran Vía\"}"));
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ShopAvailabilityActivity.class).putExtra("shop", granVia);
        ActivityController<ShopAvailabilityActivity> controller = Robolectric.buildActivity(ShopAvailabilityActivity.class, open).setup();
        ShadowActivity.IntentForResult search = shadowOf(controller.get()).getNextStartedActivityForResult();
        Product chocolate = Product.fromJson(new JSONObject("{\"product_id\":\"1002\",\"product_name\":\"whey protein chocolate\"}"));
        shadowOf(controller.get()).receiveResult(search.intent, Activity.RESULT_OK, new Intent().putExtra("product", chocolate));
        // Recreating the activity simulates a configuration change. It must not start a new search
        // and must still show the chosen product.
        ShopAvailabilityActivity screen = controller.recreate().get();
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        assertEquals(chocolate.getName(), ((TextView) screen.findViewById(R.id.tv_shop_av_product_name)).getText().toString());
    }

    @Test
    public void mapOfAShopWithoutCoordinatesOpens() throws Exception {
        // With no Coordinates field, the map still opens and shows zero markers.
        ShopParser unplaced = ShopParser.fromJson(new JSONObject("{\"id\":\"9\",\"shop_name\":\"Store Nueva\"}"));
        ShopActivity shop = Robolectric.buildActivity(ShopActivity.class,
                new Intent().putExtra("shop", unplaced)).setup().get();
        shadowOf(shop).clickMenuItem(R.id.action_map);
        ShopsMapActivity mapScreen = TestHost.open(TestHost.nextStarted(shop));
        GoogleMap map = ((SupportMapFragment) mapScreen.getSupportFragmentManager().findFragmentById(R.id.map_shop)).getMap();
        assertEquals(0, map.getMarkers().size());
    }

    @Test
    public void mapHasAMarkerPerShopFitsTheCameraSwitchesTypeAndOpensAShop() throws Exception {
        ShopListActivity list = Robolectric.buildActivity(ShopListActivity.class,
                new Intent().putExtra("country", "ES").putExtra("region", "28")).setup().get();
        // Waits for the shops to load before opening the map, so the markers come from the loaded
        // list.
        listOf(list, "shops_fragment");
        shadowOf(list).clickMenuItem(R.id.action_map);
        ShopsMapActivity mapScreen = TestHost.open(TestHost.nextStarted(list));
        GoogleMap map = ((SupportMapFragment) mapScreen.getSupportFragmentManager().findFragmentById(R.id.map_shop)).getMap();
        assertEquals(3, map.getMarkers().size());
        assertNotNull(map.getCamera());
        // The camera must be fitted so that at least the third marker's position lies inside its
        // bounds.
        assertTrue(map.getCamera().getBounds().contains(map.getMarkers().get(2).getPosition()));
        shadowOf(mapScreen).clickMenuItem(R.id.map_sat);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        Marker second = map.getMarkers().get(1);
        // An info-window click opens the shop whose name equals the marker's title.
        map.performInfoWindowClick(second);
        Intent shop = TestHost.nextStarted(mapScreen);
        assertEquals(second.getTitle(), ((ShopParser) shop.getSerializableExtra("shop")).getName());
    }
}
