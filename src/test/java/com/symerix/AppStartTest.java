/*
 * Exercises the app's start from the splash screen under Robolectric, with a stub server started
 * before every test. The first-launch test goes from the splash to the setup screen, picks the
 * first listed section, then waits for home and a stored push token. The other tests first preload
 * preferences through setUp, so the splash skips setup. setUp, launch and laterLaunch are shared
 * with the company and deeplink tests. They must run in that order, because laterLaunch reads the
 * next started screen right after the splash is set up.
 */
package com.symerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import com.symerix.prefs.AppPreferences;

/** The app's start from its launcher activity, against the stub server. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    /**
     * Runs before each test so that every launch below has a server to answer it.
     */
    @Before
    public void server() throws Exception {
        TestHost.startServer();
    }

    @Test
    public void firstLaunchGoesThroughSetupToHome() throws Exception {
        // A MAIN/LAUNCHER intent, as the launcher sends it, so the splash takes its normal start
        // path rather than a link's.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Unlike the other tests, this one preloads no preferences, so the launch counts as a
        // first use and the splash hands over to setup.
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();
        System.out.println("screen: " + splash.getLocalClassName());
        // nextStarted gives the intent the splash asked to start, and open builds that screen; the
        // class check below confirms that setup was chosen.
        final Activity config = TestHost.open(TestHost.nextStarted(splash));
        System.out.println("screen: " + config.getLocalClassName());
        assertEquals(FirstConfigurationActivity.class, config.getClass());
        // The section list fills from the server reply after the screen is built, so the test
        // polls until the adapter has at least one row before clicking.
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListView sections = (ListView) config.findViewById(R.id.lv_sections);
                return sections != null && sections.getAdapter() != null && sections.getAdapter().getCount() > 0;
            }
        });
        ListView sections = (ListView) config.findViewById(R.id.lv_sections);
        // Row 0 picks the first section returned; going through performItemClick with the row view
        // and adapter id makes the list's own item listener run and start home.
        sections.performItemClick(sections.getChildAt(0), 0, sections.getAdapter().getItemId(0));
        Activity main = TestHost.open(TestHost.nextStarted(config));
        System.out.println("screen: " + main.getLocalClassName());
        assertEquals(MainActivity.class, main.getClass());
        // The device's push registration is answered, and its token kept.
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Registration counts as done once anything is logged under this tag, and the
                // token is read only after that.
                return ShadowLog.getLogsForTag("GCM Push Register").size() > 0;
            }
        });
        String pushToken = new AppPreferences(main).getPushToken();
        System.out.println("push token: " + pushToken);
        // An empty token would mean registration finished without storing one.
        assertFalse(pushToken.isEmpty());
        // NATIVE graphics mode on the class lets the home screen be drawn to real pixels before it
        // is written out as a PNG under target.
        TestHost.savePng(main, new File("target/start.png"));
    }

    @Test
    public void laterLaunchGoesStraightToHome() throws Exception {
        // Section 1 and geozone 11 are stored first, so the splash goes straight to home.
        MainActivity main = laterLaunch("1", "11");
        System.out.println("screen: " + main.getLocalClassName());
        // The home fragment sits in the main content frame; a flipper with more than one child and
        // a non-empty campaign product layout show that both server-fed areas were filled.
        HomeFragment home = (HomeFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
        assertTrue(home.viewFlipper.getChildCount() > 1);
        assertTrue(((android.view.ViewGroup) main.findViewById(R.id.layout_home_campaign_products)).getChildCount() > 0);
    }

    @Test
    public void failingReplyShowsErrorDialogAndOkClosesTheApp() throws Exception {
        // With section 99 stored, the splash ends in the error dialog asserted below instead of
        // starting a next screen.
        setUp("99", "11");
        final Activity splash = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // The dialog appears only after the reply arrives, so the test polls for it.
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(splash.getString(R.string.splash_initial_error_msg), shadowOf(dialog).getMessage().toString());
        // The splash stays open while the dialog is showing; only the positive button closes it.
        assertFalse(splash.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted, so isFinishing reflects it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
        // Pressing OK starts no further screen; the app closes instead.
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
    }

    /** Stores what first-run setup leaves behind: the section and geozone picked. */
    static AppPreferences setUp(String sectionId, String geozoneId) {
        // Drops started-activity intents left over from an earlier launch, so nextStarted later
        // sees only this launch's intent.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());
        // Clearing the first-use flag is what keeps the splash away from setup; the names are
        // built from the ids, for example "Section 1" and "Zone 11".
        prefs.setFirstUse(false);
        prefs.setSectionId(sectionId);
        prefs.setSectionName("Section " + sectionId);
        prefs.setGeozoneId(geozoneId);
        prefs.setGeozoneName("Zone " + geozoneId);
        return prefs;
    }

    /**
     * Builds and sets up the splash with the given intent; callers store preferences through setUp
     * beforehand.
     */
    static Activity launch(Intent intent) {
        return Robolectric.buildActivity(SplashScreenActivity.class, intent).setup().get();
    }

    /** A later launch from the launcher (section and geozone already stored): the home screen it reaches. */
    static MainActivity laterLaunch(String sectionId, String geozoneId) throws Exception {
        // The preferences are stored before the launch, because the splash reads them while it is
        // being set up.
        setUp(sectionId, geozoneId);
        Activity splash = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // The splash must ask for MainActivity with a serializable main_data extra and must itself
        // be finishing; home is then opened from that same intent.
        Intent next = TestHost.nextStarted(splash);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(next.getSerializableExtra("main_data"));
        assertTrue(splash.isFinishing());
        return TestHost.open(next);
    }
}
