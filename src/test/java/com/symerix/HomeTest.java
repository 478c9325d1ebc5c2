/*
 * Exercises the home fragment that MainActivity shows after a launch: the auto-flipping slider
 * with its swipes and taps, the product strips, the shortcut buttons, the guest and referral
 * banners, the toolbar badges, and search when home data fails to load. homeOf finds the fragment
 * in the main content frame. next idles the main looper and then returns the next started intent;
 * the drawer and geozone tests use both helpers too. Gestures are fed to views as raw MotionEvents
 * through touch, and the looper is advanced by set durations so timed flips and animations run.
 */
package com.symerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.symerix.alerts.AlertsActivity;
import com.symerix.catalog.CatalogActivity;
import com.symerix.catalog.filters.ProductsFilterActivity;
import com.symerix.catalog.products.product.ProductActivity;
import com.symerix.cms.CampaignProductsActivity;
import com.symerix.cms.FeaturedProductsActivity;
import com.symerix.account.referrals.ReferralsActivity;
import com.symerix.prefs.AppPreferences;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/** The home screen's slider, product strips, buttons and banners, reached from the app's start. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest {

    @Before
    public void server() throws Exception {
        TestHost.startServer();
    }

    static HomeFragment homeOf(MainActivity main) {
        // The cast throws ClassCastException if another fragment fills the content frame.
        return (HomeFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
    }

    static Intent next(Activity a) {
        // Idling first runs whatever the last click posted to the main thread, so starts that
        // happen one message later are still seen.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Builds a one-pointer event at x, with y fixed at 50 and meta state 0. down is the gesture's
     * start time and at is this event's time, both in uptime millis. The event is recycled after
     * dispatch because obtained events come from a pool.
     */
    private static void touch(View v, long down, int action, float x, long at) {
        MotionEvent e = MotionEvent.obtain(down, at, action, x, 50, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void sliderFlipsEvery5sSwipesAndOpensEachSlideByType() throws Exception {
        MainActivity main = AppStartTest.laterLaunch("1", "11");
        HomeFragment home = homeOf(main);
        final android.widget.ViewFlipper flipper = home.viewFlipper;
        // the section's slides: campaign 7, product 1004, manufacturer 5, category 12 (campaign 9 is over)
        assertEquals(4, flipper.getChildCount());
        assertEquals(0, flipper.getDisplayedChild());
        // 5100 ms covers one 5-second flip interval plus a margin, so exactly one flip happens,
        // moving slide 0 to slide 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
        assertEquals(1, flipper.getDisplayedChild());

        // a swipe to the left shows the next slide, one to the right the previous
        long t = SystemClock.uptimeMillis();
        // A left swipe from x 400 to 100 over 20 ms moves slide 1 to slide 2; the right swipe from
        // 100 to 400 below goes back to 1.
        touch(flipper, t, MotionEvent.ACTION_DOWN, 400, t);
        touch(flipper, t, MotionEvent.ACTION_MOVE, 250, t + 10);
        touch(flipper, t, MotionEvent.ACTION_UP, 100, t + 20);
        assertEquals(2, flipper.getDisplayedChild());
        t = SystemClock.uptimeMillis();
        touch(flipper, t, MotionEvent.ACTION_DOWN, 100, t);
        touch(flipper, t, MotionEvent.ACTION_MOVE, 250, t + 10);
        touch(flipper, t, MotionEvent.ACTION_UP, 400, t + 20);
        assertEquals(1, flipper.getDisplayedChild());

        Intent[] opened = new Intent[4];
        // Each slide is shown directly with flipping stopped so the timer can't move it. It is
        // then tapped with a down and an up at the same x, 30 ms apart, which counts as a tap and
        // not a swipe.
        for (int i = 0; i < 4; i++) {
            flipper.stopFlipping();
            flipper.setDisplayedChild(i);
            t = SystemClock.uptimeMillis();
            touch(flipper, t, MotionEvent.ACTION_DOWN, 200, t);
            touch(flipper, t, MotionEvent.ACTION_UP, 200, t + 30);
            // 400 ms lets any delayed click handling run before the started intent is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            opened[i] = shadowOf(main).getNextStartedActivity();
        }
        assertEquals(CampaignProductsActivity.class.getName(), opened[0].getComponent().getClassName());
        assertEquals("7", opened[0].getStringExtra("id_campaign"));
        assertEquals("Semana proteica", opened[0].getStringExtra("name_campaign"));
        assertEquals(ProductActivity.class.getName(), opened[1].getComponent().getClassName());
        assertEquals("1004", opened[1].getStringExtra("id_product"));
        // The product is the second slide and is sent as list position 2, so slide positions count
        // from 1.
        assertEquals(2, opened[1].getIntExtra("list_position", 0));
        assertEquals(ProductsFilterActivity.class.getName(), opened[2].getComponent().getClassName());
        // Manufacturer and category slides both open the filter screen and are told apart by
        // filter_type.
        assertEquals("wsfilter/manproducts", opened[2].getStringExtra("filter_type"));
        assertEquals("5", opened[2].getStringExtra("filter_id"));
        assertEquals("Norte Labs", opened[2].getStringExtra("filter_name"));
        assertEquals(ProductsFilterActivity.class.getName(), opened[3].getComponent().getClassName());
        assertEquals("wsfilter/catproducts", opened[3].getStringExtra("filter_type"));
        assertEquals("12", opened[3].getStringExtra("filter_id"));
    }

    @Test
    public void stripsAndButtonsOpenTheirScreens() throws Exception {
        MainActivity main = AppStartTest.laterLaunch("1", "11");
        HomeFragment home = homeOf(main);

        ((ViewGroup) main.findViewById(R.id.layout_home_campaign_products)).getChildAt(1).performClick();
        // Child 1 of the campaign strip is its second product, so list_position is 2; the
        // new-products strip below uses child 0, which gives position 1.
        Intent campaign = next(main);
        assertEquals(ProductActivity.class.getName(), campaign.getComponent().getClassName());
        assertEquals(home.homeData.getCampaignProducts().get(1).getId(), campaign.getStringExtra("id_product"));
        assertEquals("Main Window Campaign List", campaign.getStringExtra("list_source"));
        assertEquals(2, campaign.getIntExtra("list_position", 0));

        ((ViewGroup) main.findViewById(R.id.layout_home_new_products)).getChildAt(0).performClick();
        Intent newest = next(main);
        assertEquals(home.homeData.getNewProducts().get(0).getId(), newest.getStringExtra("id_product"));
        assertEquals("Main Window New List", newest.getStringExtra("list_source"));
        assertEquals(1, newest.getIntExtra("list_position", 0));

        // The catalog button opens the catalog at index 0, the same as drawer entry 4.
        main.findViewById(R.id.tv_home_catalog).performClick();
        Intent catalog = next(main);
        assertEquals(CatalogActivity.class.getName(), catalog.getComponent().getClassName());
        assertEquals(0, catalog.getIntExtra("index", -1));
        main.findViewById(R.id.tv_home_featured).performClick();
        assertEquals(FeaturedProductsActivity.class.getName(), next(main).getComponent().getClassName());
        main.findViewById(R.id.tv_home_alerts).performClick();
        assertEquals(AlertsActivity.class.getName(), next(main).getComponent().getClassName());
    }

    @Test
    public void guestBannerStoresTheTimestampAndCollapses() throws Exception {
        MainActivity main = AppStartTest.laterLaunch("1", "11");
        final View banner = main.findViewById(R.id.layout_home_timestamp);
        // A guest sees the timestamp banner and not the referral one.
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.layout_home_referrals).getVisibility());
        // The looper advances in 100 ms steps until layout gives the banner a height, so the
        // collapse to zero below starts from a real size.
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return banner.getHeight() > 0;
            }
        });
        // The click stores a positive last timestamp, then collapses the banner to zero height
        // without starting any screen.
        banner.performClick();
        assertTrue(new AppPreferences(main).getLastTimestamp() > 0);
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return banner.getHeight() == 0;
            }
        });
        assertNull(next(main));

        // once dismissed, the banner stays away
        MainActivity again = AppStartTest.laterLaunch("1", "11");
        assertEquals(View.GONE, again.findViewById(R.id.layout_home_timestamp).getVisibility());
    }

    @Test
    public void referralBannerStoresTheTimestampCollapsesAndOpensReferrals() throws Exception {
        // When logged in, the referral banner shows in place of the guest one.
        TestHost.logIn();
        final MainActivity main = AppStartTest.laterLaunch("1", "11");
        final View banner = main.findViewById(R.id.layout_home_referrals);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.layout_home_timestamp).getVisibility());
        banner.performClick();
        assertTrue(new AppPreferences(main).getLastTimestamp() > 0);
        final Intent[] opened = new Intent[1];
        // The start of the referrals screen is polled for in 100 ms looper steps; by the time it
        // appears, the banner must be gone.
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                opened[0] = shadowOf(main).getNextStartedActivity();
                return opened[0] != null;
            }
        });
        assertEquals(ReferralsActivity.class.getName(), opened[0].getComponent().getClassName());
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void toolbarShowsTheChatAndCartBadgesAndNoClose() throws Exception {
        AppPreferences prefs = new AppPreferences(org.robolectric.RuntimeEnvironment.getApplication());
        // The counts are stored before launch, so the menu built at launch shows both badges.
        prefs.setCartNumItems(2);
        prefs.setChatNumMessages(1);
        MainActivity main = AppStartTest.laterLaunch("1", "11");
        android.view.Menu menu = shadowOf(main).getOptionsMenu();
        assertFalse(menu.findItem(R.id.action_close).isVisible());
        assertTrue(menu.findItem(R.id.action_cart).getActionView().findViewById(R.id.tv_cart_number).isShown());
        assertTrue(menu.findItem(R.id.action_chat).getActionView().findViewById(R.id.tv_chat_number).isShown());
    }

    @Test
    public void searchStillOpensWhenTheHomeDataFails() throws Exception {
        // With "99" in place of "1", the home data request fails, and the screen comes up without
        // a drawer toggle.
        AppStartTest.setUp("99", "11");
        final MainActivity main = TestHost.open(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), MainActivity.class));
        // The loading dialog closing marks that the failed request has been handled.
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !main.loadingDialog.isShowing();
            }
        });
        assertNull(main.drawerToggle);
        // The search menu item still starts the search screen even without home data.
        shadowOf(main).clickMenuItem(R.id.action_search);
        assertEquals(com.symerix.catalog.search.SearchActivity.class.getName(), next(main).getComponent().getClassName());
    }
}
