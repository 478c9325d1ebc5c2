/*
 * Drives the home screen's navigation drawer under Robolectric against the server started before
 * each test. Each test checks which activity a tap or click would start by reading the next
 * started intent, and does not launch that activity. The shared helper tap turns a drawer entry
 * number into a list position and returns the resulting intent; the geozone and section tests
 * reuse it. Each test gets its home screen from AppStartTest.laterLaunch, launching again after
 * TestHost.logIn or a preference change so the new state is read. The social-link test registers
 * handlers with the shadow package manager before tapping, so the intent each link builds depends
 * on what is installed.
 */
package com.symerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.app.DialogFragment;

import com.symerix.account.AccountActivity;
import com.symerix.account.ntaddresses.NTAddressesActivity;
import com.symerix.catalog.CatalogActivity;
import com.symerix.company.CompanyActivity;
import com.symerix.company.contact.ContactActivity;
import com.symerix.company.shops.ShopSearchActivity;
import com.symerix.geozones.GeozonesActivity;
import com.symerix.login.LoginActivity;
import com.symerix.more.ArticlesActivity;
import com.symerix.prefs.AppPreferences;
import com.symerix.sections.SectionsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** The home screen's drawer: its header, every entry, the social links, and the close-app dialog. */
@RunWith(AppTestRunner.class)
public class DrawerTest {

    @Before
    public void server() throws Exception {
        TestHost.startServer();
    }

    /** Taps drawer entry {@code index} (as buildDrawerItems numbers them; the header is row 0). */
    static Intent tap(MainActivity main, int index) {
        // The header view takes list position 0, so entry n is clicked at position n + 1:
        // tap(main, 1) clicks position 2. Only the position matters here; the view is null and the
        // id is 0.
        main.drawerList.performItemClick(null, index + 1, 0);
        // HomeTest.next idles the main looper before reading, so a start posted by the click is
        // still caught; a null result means nothing was started.
        return HomeTest.next(main);
    }

    @Test
    public void headerOpensLoginWhenLoggedOutAndAccountWhenLoggedIn() throws Exception {
        MainActivity main = AppStartTest.laterLaunch("1", "11");
        main.drawerHeader.findViewById(R.id.layout_header_main_account).performClick();
        assertEquals(LoginActivity.class.getName(), HomeTest.next(main).getComponent().getClassName());

        // Logging in changes stored state, so a fresh home screen is launched for the header to
        // pick it up instead of reusing the first one.
        TestHost.logIn();
        main = AppStartTest.laterLaunch("1", "11");
        main.drawerHeader.findViewById(R.id.layout_header_main_account).performClick();
        assertEquals(AccountActivity.class.getName(), HomeTest.next(main).getComponent().getClassName());
        TestHost.open(new Intent(main, AccountActivity.class));
    }

    @Test
    public void entriesOpenTheirScreens() throws Exception {
        MainActivity main = AppStartTest.laterLaunch("1", "11");
        // Entries 1 and 2 lead to the geozone and section lists; entry 3 is not tapped.
        assertEquals(GeozonesActivity.class.getName(), tap(main, 1).getComponent().getClassName());
        assertEquals(SectionsActivity.class.getName(), tap(main, 2).getComponent().getClassName());
        // Entries 4 to 6 all open the catalog, each with an index extra of i - 4: entry 4 gives 0
        // and entry 6 gives 2.
        for (int i = 4; i <= 6; i++) {
            Intent catalog = tap(main, i);
            assertEquals(CatalogActivity.class.getName(), catalog.getComponent().getClassName());
            assertEquals(i - 4, catalog.getIntExtra("index", -1));
        }
        assertEquals(ShopSearchActivity.class.getName(), tap(main, 8).getComponent().getClassName());
        assertEquals(ContactActivity.class.getName(), tap(main, 9).getComponent().getClassName());
        // The news entry reuses the articles screen with a type extra of 1; the default of 0 makes
        // a missing extra fail the check.
        Intent news = tap(main, 10);
        assertEquals(ArticlesActivity.class.getName(), news.getComponent().getClassName());
        assertEquals(1, news.getIntExtra("type", 0));
        assertEquals(CompanyActivity.class.getName(), tap(main, 11).getComponent().getClassName());
        // headers do nothing
        assertNull(tap(main, 0));
        assertNull(tap(main, 12));
    }

    @Test
    public void socialLinksOpenTheAppOrElseTheWebPage() throws Exception {
        // With checkActivities(true), Robolectric throws on startActivity when no known activity
        // resolves the intent, so every link must match a registered handler.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Only a browser for http and https is registered at first, so each of the six links,
        // entries 13 to 18, falls back to its web address.
        handles(pm, "com.example.browser", "http", "https");
        MainActivity main = AppStartTest.laterLaunch("1", "11");
        String[] web = {"https://www.facebook.com/storeexample", "https://twitter.com/#!/storeexample",
                "https://plus.google.com/+StoreExample/posts", "http://instagram.com/_u/storeexample",
                "http://www.pinterest.com/storeexample", "http://www.linkedin.com/company/store-example"};
        // Entry 13 + i must carry web[i]: entry 13 gets the first address and entry 18 the last.
        for (int i = 0; i < 6; i++) {
            assertEquals(web[i], tap(main, 13 + i).getDataString());
        }

        // with the apps installed, their links open them
        PackageInfo facebook = new PackageInfo();
        // The Facebook app is installed as a package and also given a handler for its scheme; the
        // other apps only get scheme handlers.
        facebook.packageName = "com.facebook.katana";
        pm.installPackage(facebook);
        handles(pm, "com.facebook.katana", "fb");
        handles(pm, "com.twitter.android", "twitter");
        handles(pm, "com.pinterest", "pinterest");
        handles(pm, "com.linkedin.android", "linkedin");
        // The Google+ app is matched by an explicit component, not by a scheme, so its resolve
        // info is registered for an intent that names that class.
        android.content.pm.ResolveInfo plus = new android.content.pm.ResolveInfo();
        plus.activityInfo = new android.content.pm.ActivityInfo();
        plus.activityInfo.packageName = "com.google.android.apps.plus";
        plus.activityInfo.name = "com.google.android.apps.plus.phone.UrlGatewayActivity";
        pm.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW).setClassName(plus.activityInfo.packageName, plus.activityInfo.name), plus);
        assertEquals("fb://page/100000000000001", tap(main, 13).getDataString());
        assertEquals("twitter://user?screen_name=storeexample", tap(main, 14).getDataString());
        // With the app present, the Google+ link becomes an explicit intent to its package,
        // carrying the page name as the customAppUri extra and no data URI.
        Intent gplus = tap(main, 15);
        assertEquals("com.google.android.apps.plus", gplus.getComponent().getPackageName());
        assertEquals("+StoreExample", gplus.getStringExtra("customAppUri"));
        // Entry 16 is not tapped again in this half, and no handler is added for it.
        assertEquals("pinterest://www.pinterest.com/storeexample", tap(main, 17).getDataString());
        assertEquals("linkedin://company/store-example", tap(main, 18).getDataString());
    }

    /**
     * Registers an activity named pkg + ".Main" that accepts ACTION_VIEW for each given scheme.
     * The default category is added because implicit activity starts always include it, so a
     * filter without it would never match.
     */
    private static void handles(ShadowPackageManager pm, String pkg, String... schemes) {
        ComponentName c = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(c);
        IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        for (String s : schemes) f.addDataScheme(s);
        pm.addIntentFilterForActivity(c, f);
    }

    @Test
    public void loggedInGeozoneEntryLeadsToTheAddresses() throws Exception {
        // When logged in, the geozone entry starts nothing directly and shows a dialog tagged
        // fragment_GeozoneDialog instead.
        TestHost.logIn();
        MainActivity main = AppStartTest.laterLaunch("1", "11");
        assertNull(tap(main, 1));
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("fragment_GeozoneDialog");
        assertNotNull(dialog);
        // Confirming in the dialog must both start the addresses screen and dismiss the dialog;
        // the null lookup afterwards checks the dismissal.
        dialog.getView().findViewById(R.id.tv_geozone_by_address_ok).performClick();
        Intent addresses = HomeTest.next(main);
        assertEquals(NTAddressesActivity.class.getName(), addresses.getComponent().getClassName());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("fragment_GeozoneDialog"));
        TestHost.open(addresses);
    }

    @Test
    public void backWhileChatIsOnAsksBeforeClosing() throws Exception {
        // The chat flag is stored before launch, so Back shows a confirmation dialog tagged
        // fragment_close instead of finishing.
        new AppPreferences(RuntimeEnvironment.getApplication()).setChatOn(true);
        MainActivity main = AppStartTest.laterLaunch("1", "11");
        main.onBackPressed();
        // Idling lets the pending fragment transaction commit, so the dialog can be found by its
        // tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("fragment_close");
        // Cancel removes the dialog and keeps the activity running. The second Back shows the
        // dialog again, and OK then finishes the activity.
        dialog.getView().findViewById(R.id.tv_dialog_close_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("fragment_close"));
        assertFalse(main.isFinishing());

        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("fragment_close");
        dialog.getView().findViewById(R.id.tv_dialog_close_ok).performClick();
        assertTrue(main.isFinishing());

        // without chat, Back just closes
        new AppPreferences(RuntimeEnvironment.getApplication()).setChatOn(false);
        main = AppStartTest.laterLaunch("1", "11");
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
