package com.symerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.symerix.geozones.Geozone;
import com.symerix.prefs.AppPreferences;
import com.symerix.sections.SectionsActivity;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Changing the geozone and the section from the drawer: the home screen comes back with the new data. */
@RunWith(AppTestRunner.class)
public class GeozoneSectionTest {

    @Before
    public void server() throws Exception {
        TestHost.startServer();
    }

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
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(from.isFinishing());
        return (HomeData) home.getSerializableExtra("main_data");
    }

    @Test
    public void pickingAZoneStoresItAndReloadsTheHomeData() throws Exception {
        MainActivity main = AppStartTest.laterLaunch("1", "11");
        String peninsulaPrice = HomeTest.homeOf(main).homeData.getNewProducts().get(0).getPrice();
        Activity geozones = TestHost.open(DrawerTest.tap(main, 1));
        ListView list = loaded(geozones, R.id.lv_geozones);
        ListAdapter adapter = list.getAdapter();
        // Spain's three zones under a country header that can't be picked; Portugal's lone zone stands for it
        assertEquals(5, adapter.getCount());
        assertEquals("España", ((Geozone) adapter.getItem(0)).getName());
        assertFalse(adapter.isEnabled(0));
        assertEquals("Canarias", ((Geozone) adapter.getItem(3)).getName());
        assertTrue(adapter.isEnabled(3));
        assertEquals("Portugal", ((Geozone) adapter.getItem(4)).getName());

        list.performItemClick(list.getChildAt(3), 3, adapter.getItemId(3));
        HomeData canarias = reopenedHome(geozones);
        AppPreferences prefs = new AppPreferences(main);
        assertEquals("13", prefs.getGeozoneId());
        assertEquals("Canarias", prefs.getGeozoneName());
        // the same product, priced with the Canary Islands' VAT
        assertEquals(HomeTest.homeOf(main).homeData.getNewProducts().get(0).getId(), canarias.getNewProducts().get(0).getId());
        assertNotEquals(peninsulaPrice, canarias.getNewProducts().get(0).getPrice());
    }

    @Test
    public void pickingASectionStoresItAndOpensItsHome() throws Exception {
        MainActivity main = AppStartTest.laterLaunch("1", "11");
        Activity sections = TestHost.open(DrawerTest.tap(main, 2));
        assertEquals(SectionsActivity.class, sections.getClass());
        ListView list = loaded(sections, R.id.lv_sections);
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(list.getChildAt(1), 1, list.getAdapter().getItemId(1));
        HomeData data = reopenedHome(sections);
        AppPreferences prefs = new AppPreferences(main);
        assertEquals("2", prefs.getSectionId());
        assertEquals("Material deportivo", prefs.getSectionName());
        // section 2's first slide is its campaign 8
        assertEquals("8", data.getSliders().get(0).getPayload());
        Intent home = new Intent(main, MainActivity.class).putExtra("main_data", data);
        MainActivity reopened = TestHost.open(home);
        assertEquals("MATERIAL DEPORTIVO", reopened.getSupportActionBar().getTitle().toString());
    }
}
