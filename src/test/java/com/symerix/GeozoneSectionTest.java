/*
 * Checks that picking a geozone or a section from the drawer stores the choice in AppPreferences
 * and restarts the home screen with freshly loaded data in the main_data extra. The helper loaded
 * polls until a list has rows. The helper reopenedHome checks the restart intent, its task flags
 * and that the picker is finishing, then returns the HomeData the intent carries. One test leaves
 * the geozone picker at two points of its request chain and waits on a Volley finished-request
 * listener before checking that nothing was started.
 */
package com.symerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.symerix.geozones.Geozone;
import com.symerix.geozones.GeozonesActivity;
import com.symerix.prefs.AppPreferences;
import com.symerix.sections.SectionsActivity;
import com.symerix.volley.VolleySingleton;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Changing the geozone and the section from the drawer: the home screen comes back with the new data. */
@RunWith(AppTestRunner.class)
public class GeozoneSectionTest {

    @Before
    public void server() throws Exception {
        TestHost.startServer();
    }

    /**
     * Polls through TestHost.waitFor until the list with this id exists and its adapter has at
     * least one row, because the rows arrive from the server asynchronously. The view is looked up
     * again for the return value.
     */
    static ListView loaded(final Activity a, final int id) throws Exception {
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListView list = (ListView) a.findViewById(id);
                return list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0;
            }
        });
        return (ListView) a.findViewById(id);
    }

    /** The home screen is opened anew, as the only screen of a new task. */
    static HomeData reopenedHome(Activity from) throws Exception {
        Intent home = TestHost.nextStarted(from);
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // Both NEW_TASK and CLEAR_TASK must be set so the old task, including the earlier home
        // screen, is replaced; the picker itself must also be finishing.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(from.isFinishing());
        // The refreshed home data travels inside the intent, so callers can inspect it without
        // launching the activity.
        return (HomeData) home.getSerializableExtra("main_data");
    }

    @Test
    public void pickingAZoneStoresItAndReloadsTheHomeData() throws Exception {
        MainActivity main = AppStartTest.laterLaunch("1", "11");
        // Keeps the first new product's price under the starting zone, to compare with after the
        // change.
        String peninsulaPrice = HomeTest.homeOf(main).homeData.getNewProducts().get(0).getPrice();
        Activity geozones = TestHost.open(DrawerTest.tap(main, 1));
        ListView list = loaded(geozones, R.id.lv_geozones);
        ListAdapter adapter = list.getAdapter();
        // Spain's three zones under a country header that can't be picked; Portugal's lone zone stands for it
        assertEquals(5, adapter.getCount());
        assertEquals("España", ((Geozone) adapter.getItem(0)).getName());
        assertFalse(adapter.isEnabled(0));
        // Row 3 is the last zone under the Spain header and is the row clicked below.
        assertEquals("Canarias", ((Geozone) adapter.getItem(3)).getName());
        assertTrue(adapter.isEnabled(3));
        assertEquals("Portugal", ((Geozone) adapter.getItem(4)).getName());

        // Clicking row 3 stores zone 13 and its name, then restarts home with reloaded data.
        list.performItemClick(list.getChildAt(3), 3, adapter.getItemId(3));
        HomeData canarias = reopenedHome(geozones);
        AppPreferences prefs = new AppPreferences(main);
        assertEquals("13", prefs.getGeozoneId());
        assertEquals("Canarias", prefs.getGeozoneName());
        // the same product, priced with the Canary Islands' VAT
        assertEquals(HomeTest.homeOf(main).homeData.getNewProducts().get(0).getId(), canarias.getNewProducts().get(0).getId());
        // If the price did not differ from the one kept before the change, the home data would not
        // have been reloaded for the new zone.
        assertNotEquals(peninsulaPrice, canarias.getNewProducts().get(0).getPrice());
    }

    @Test
    public void leavingBeforeTheHomeDataArrivesDropsIt() throws Exception {
        MainActivity main = AppStartTest.laterLaunch("1", "11");
        Intent open = DrawerTest.tap(main, 1);
        // One-element arrays let the anonymous listener read and set these values. awaited holds
        // the URL fragment to wait for, and done turns true once a request whose URL contains it
        // finishes.
        final String[] awaited = new String[1];
        final boolean[] done = new boolean[1];
        RequestQueue.RequestFinishedListener<Object> finished = new RequestQueue.RequestFinishedListener<Object>() {
            @Override
            public void onRequestFinished(Request<Object> request) {
                if (awaited[0] != null && request.getUrl().contains(awaited[0])) done[0] = true;
            }
        };
        RequestQueue queue = VolleySingleton.getInstance(main).getRequestQueue();
        // The listener goes on the shared Volley queue, so it sees the requests the picker sends;
        // it is removed at the end of the test.
        queue.addRequestFinishedListener(finished);
        // back while the zone is being stored, then while the home data is on its way
        for (String pending : new String[] {"changegeozone", "wsmainscreen"}) {
            // Each round builds a new picker from the same drawer intent, so the activity
            // destroyed in the first round plays no part in the second.
            ActivityController<GeozonesActivity> c = Robolectric.buildActivity(GeozonesActivity.class, open).setup();
            final View loading = c.get().findViewById(R.id.pb_loading_main_g);
            ListView list = loaded(c.get(), R.id.lv_geozones);
            awaited[0] = pending;
            done[0] = false;
            list.performItemClick(list.getChildAt(3), 3, list.getAdapter().getItemId(3));
            // In the second round, Back is pressed only after the loading view shows. In the first
            // round it follows the click straight away.
            if (pending.equals("wsmainscreen")) {
                TestHost.waitFor(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        return loading.getVisibility() == View.VISIBLE;
                    }
                });
            }
            // Back and a full teardown run before the awaited reply is in, so waiting for done
            // makes the reply reach an activity that is already destroyed.
            c.get().onBackPressed();
            c.pause().stop().destroy();
            TestHost.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return done[0];
                }
            });
            // Idling runs any callback the reply posted. Afterwards nothing may have been started
            // and no alert may be shown, and the loading view keeps the state it had when the
            // screen was left.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(pending.equals("wsmainscreen"), loading.getVisibility() == View.VISIBLE);
            assertNull(shadowOf(c.get()).getNextStartedActivity());
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        }
        queue.removeRequestFinishedListener(finished);
    }

    @Test
    public void pickingASectionStoresItAndOpensItsHome() throws Exception {
        MainActivity main = AppStartTest.laterLaunch("1", "11");
        // Drawer entry 2 gives the section list.
        Activity sections = TestHost.open(DrawerTest.tap(main, 2));
        assertEquals(SectionsActivity.class, sections.getClass());
        ListView list = loaded(sections, R.id.lv_sections);
        assertEquals(2, list.getAdapter().getCount());
        // Row 1 is the second of the two sections; picking it stores section 2 and restarts home.
        list.performItemClick(list.getChildAt(1), 1, list.getAdapter().getItemId(1));
        HomeData data = reopenedHome(sections);
        AppPreferences prefs = new AppPreferences(main);
        assertEquals("2", prefs.getSectionId());
        assertEquals("Material deportivo", prefs.getSectionName());
        // section 2's first slide is its campaign 8
        assertEquals("8", data.getSliders().get(0).getPayload());
        // Launching home again with the returned data must show the section's name upper-cased as
        // the action bar title.
        Intent home = new Intent(main, MainActivity.class).putExtra("main_data", data);
        MainActivity reopened = TestHost.open(home);
        assertEquals("MATERIAL DEPORTIVO", reopened.getSupportActionBar().getTitle().toString());
    }
}
