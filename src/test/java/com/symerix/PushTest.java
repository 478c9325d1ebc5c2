/*
 * Drives the app's push handling end to end under Robolectric: each push test builds an extras
 * bundle, sends it as the GCM RECEIVE broadcast, runs the service the receiver starts, then reads
 * the posted notifications and the intents their taps would start. Registration, invite info and
 * referrals loads are checked against the stub server's log. served counts log lines per path, and
 * waitForServed and settled poll that count while TestHost.waitFor runs the main looper. setUp
 * must run first in every test: it starts the server, empties the statically recorded push stats
 * and resets shared static screen state.
 */
package com.symerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.pushwoosh.internal.request.PushStatRequest;
import com.pushwoosh.internal.request.RequestManager;
import com.symerix.account.ntcard.NTCardActivity;
import com.symerix.account.orders.OrderActivity;
import com.symerix.account.referrals.ReferralsActivity;
import com.symerix.account.tickets.TicketDetailsActivity;
import com.symerix.catalog.filters.ProductsFilterActivity;
import com.symerix.catalog.products.product.ProductActivity;
import com.symerix.cms.CampaignProductsActivity;
import com.symerix.company.contact.ContactActivity;
import com.symerix.prefs.AppPreferences;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Push: registration, server and marketing pushes delivered as Android delivers them (the GCM
 * RECEIVE broadcast to the app's receiver, then the service it starts), push-open stats and the
 * install referrer.
 */
@RunWith(AppTestRunner.class)
public class PushTest {

    /**
     * Robolectric's application, fetched again in setUp, so each test's broadcasts, started
     * services and notifications are read from the application that test runs.
     */
    private Application app;
    /**
     * Reads the push token, its app version and the referrer token the app stores; it is built
     * over app, so setUp must assign app first.
     */
    private AppPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Besides starting the server, this gives the device an id and cancels queued requests, so
        // registration has an ANDROID_ID unless a test clears it.
        TestHost.startServer();
        app = RuntimeEnvironment.getApplication();
        prefs = new AppPreferences(app);
        // Sent stats are kept statically across tests; emptying them lets
        // screenOpenedFromPushSendsOneStat expect exactly its own single stat.
        RequestManager.clearSentRequests();
        // No referrals screen is visible, whatever an earlier test left started.
        ReferralsActivity.isActive = false;
    }

    // ---- 1. registration ----

    @Test
    public void registersAtStartOncePerVersionAndAfterLogIn() throws Exception {
        // settled waits until late registrations from earlier tests stop, so the baseline counts
        // only what this test causes and before + 1 cannot be reached by a leftover request.
        final int before = settled("/v1/wspush/register");
        startApp();
        // A logged request does not mean the reply was handled, so the looper is idled before the
        // stored token is read.
        waitForServed("/v1/wspush/register", before + 1);
        shadowOf(Looper.getMainLooper()).idle();
        final String token = prefs.getPushToken();
        assertTrue(token.startsWith("stub-gcm-"));

        // Same version: the stored token is used and nothing is sent.
        startApp();
        // Equality rather than at-least proves the second start sent no registration.
        assertEquals(before + 1, served("/v1/wspush/register"));
        assertEquals(token, prefs.getPushToken());

        // A token stored by another version registers again.
        prefs.setPushAppVersion(prefs.getPushAppVersion() + 1);
        // With the stored version one higher than the app's, this start must register again,
        // taking the count to before + 2.
        startApp();
        waitForServed("/v1/wspush/register", before + 2);

        TestHost.logIn();
        // Log-in triggers one more registration, and the assertion after it requires the token to
        // stay the one from the first registration.
        waitForServed("/v1/wspush/register", before + 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(token, prefs.getPushToken());
    }

    @Test
    public void failedRegistrationReplyClearsToken() throws Exception {
        // Without a device id the server refuses the registration.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        int before = served("/v1/wspush/register");
        startApp();
        waitForServed("/v1/wspush/register", before + 1);
        // The refusal is handled asynchronously, so the test polls, running the looper, until the
        // stored token becomes empty.
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return prefs.getPushToken().isEmpty();
            }
        });
    }

    // ---- 2. server pushes ----

    @Test
    public void openTypesOpenTheirScreens() throws Exception {
        // Each server push carries its type in the JSON Payload. The notification id is not always
        // the type: types 14, 15 and 16 post under ids 8, 9 and 10, as the opens calls below
        // check.
        push(server(2, "\"pID\":\"1001\""));
        push(server(3, ""));
        push(server(5, ""));
        push(server(14, "\"mID\":\"5\",\"mName\":\"Norte Labs\""));
        push(server(15, "\"cID\":\"10\",\"cName\":\"Proteinas\""));
        push(server(16, "\"cCode\":\"7\",\"cTitle\":\"Semana proteica\""));

        // opens fails unless notification 2 exists and its tap intent names ProductActivity; the
        // extras carry the pID value and the list source label.
        Intent product = opens(2, ProductActivity.class);
        assertEquals("1001", product.getStringExtra("id_product"));
        assertEquals("Push Notification List", product.getStringExtra("list_source"));
        opens(3, ContactActivity.class);
        // The type 5 tap intent names no component but carries a store URI, so opens, which reads
        // the component, cannot check it.
        Intent store = shadowOf(notification(5).contentIntent).getSavedIntent();
        assertEquals("market://details?id=com.symerix", store.getDataString());
        // The older manufacturer push still opens the manufacturer, not the newer category.
        Intent manufacturer = opens(8, ProductsFilterActivity.class);
        assertEquals("wsfilter/manproducts", manufacturer.getStringExtra("filter_type"));
        assertEquals("5", manufacturer.getStringExtra("filter_id"));
        Intent category = opens(9, ProductsFilterActivity.class);
        assertEquals("wsfilter/catproducts", category.getStringExtra("filter_type"));
        assertEquals("10", category.getStringExtra("filter_id"));
        Intent campaign = opens(10, CampaignProductsActivity.class);
        assertEquals("7", campaign.getStringExtra("id_campaign"));

        // Tapping opens the screen.
        Activity screen = TestHost.open(manufacturer);
        assertEquals(ProductsFilterActivity.class, screen.getClass());
    }

    @Test
    public void loggedInTypesOpenTheirScreens() throws Exception {
        // This logIn also waits for the registration the log-in causes, so that request is counted
        // before the pushes arrive.
        logIn();
        // Types 1, 4, 9 and 12 post under ids 1, 4, 6 and 7.
        push(server(1, "\"oID\":\"5001\""));
        push(server(4, "\"ticketID\":\"31\""));
        push(server(9, ""));
        push(server(12, ""));
        assertEquals("5001", opens(1, OrderActivity.class).getStringExtra("id_order"));
        assertEquals("31", opens(4, TicketDetailsActivity.class).getStringExtra("ticket_id"));
        opens(6, ReferralsActivity.class);
        // The default 0 makes the check fail when the tab extra is missing.
        assertEquals(1, opens(7, NTCardActivity.class).getIntExtra("tab", 0));
    }

    @Test
    public void loggedInTypesShowNothingForGuestAndMissingIdShowsNothing() throws Exception {
        push(server(1, "\"oID\":\"5001\""));
        push(server(13, ""));
        push(server(2, ""));
        // For a guest, types 1 and 13 post nothing, and type 2 without a pID posts nothing; the
        // count of 0 covers all three.
        assertEquals(0, shadowOf(manager()).size());
        // An unknown type falls back to a plain notification.
        push(server(99, ""));
        // The fallback posts under id 0 and its tap opens MainActivity.
        opens(0, MainActivity.class);
    }

    @Test
    public void referralsPushRefreshesVisibleReferralsScreen() throws Exception {
        logIn();
        // setup() runs the activity through resume, so it counts as visible and starts its first
        // referrals load.
        ActivityController<ReferralsActivity> referrals = Robolectric.buildActivity(ReferralsActivity.class).setup();
        try {
            TestHost.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    return served("/v1/wscustomer/referrals") > 0;
                }
            });
            // The baseline is taken after that first load, so the + 1 below comes from the push.
            int loads = served("/v1/wscustomer/referrals");
            // Type 8 with the referrals screen open reloads its list, and the zero count below
            // shows no notification is posted.
            push(server(8, ""));
            waitForServed("/v1/wscustomer/referrals", loads + 1);
            assertEquals(0, shadowOf(manager()).size());
        } finally {
            // In finally, so the started screen is torn down even when an assertion fails.
            referrals.pause().stop().destroy();
        }
    }

    // ---- 3. marketing pushes ----

    @Test
    public void marketingPushesLinkDataAndPlain() throws Exception {
        // A server product push first, so the check further down shows the marketing push under id
        // 11 leaves notification 2 as it was.
        push(server(2, "\"pID\":\"1002\""));
        Bundle link = marketing("Oferta", "Nueva whey");
        link.putString("link", "https://www.store.example/whey-protein-vainilla.html");
        push(link);
        // The link is turned into a product asynchronously, so the test waits for notification 11
        // before reading it; the id it resolves to is 1001.
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(manager()).getNotification(11) != null;
            }
        });
        assertEquals("1001", opens(11, ProductActivity.class).getStringExtra("id_product"));
        // The server's product push still opens its own product.
        assertEquals("1002", opens(2, ProductActivity.class).getStringExtra("id_product"));

        // A data push gives type and resource id in JSON; it posts under id 11 too, so
        // notification 11 now opens the campaign, with the promo name as an extra.
        Bundle data = marketing("Promo", "Semana proteica");
        data.putString("data", "{\"type\":\"8\",\"id_resource\":\"7\",\"payload\":{\"promo_name\":\"Semana proteica\",\"section_id\":\"1\"}}");
        push(data);
        Intent campaign = opens(11, CampaignProductsActivity.class);
        assertEquals("7", campaign.getStringExtra("id_campaign"));
        assertEquals("Semana proteica", campaign.getStringExtra("name_campaign"));

        // With neither link nor data, the header becomes the content title and the notification
        // goes under id 0, opening MainActivity.
        push(marketing("Hola", "Texto"));
        assertEquals("Hola", shadowOf(notification(0)).getContentTitle().toString());
        opens(0, MainActivity.class);
    }

    // ---- 4. push-open stat ----

    @Test
    public void screenOpenedFromPushSendsOneStat() throws Exception {
        // The p extra is the hash the stat must report; data type 6 posts under id 11 and opens
        // MainActivity.
        Bundle home = marketing("Inicio", "Vuelve");
        home.putString("data", "{\"type\":\"6\"}");
        home.putString("p", "hash-home");
        push(home);
        Intent main = opens(11, MainActivity.class);
        // Opening the screen from the tap intent and idling must send exactly one stat carrying
        // that hash.
        TestHost.open(main);
        shadowOf(Looper.getMainLooper()).idle();
        List<PushStatRequest> sent = RequestManager.getSentRequests();
        assertEquals(1, sent.size());
        assertEquals("hash-home", sent.get(0).getHash());
    }

    // ---- 5. install referrer ----

    @Test
    public void installReferrerStoresTokenAndNextStartFetchesInvite() throws Exception {
        // The utm_content value is what must end up stored as the referrer token.
        String referrer = "utm_source=symerix&utm_medium=app&utm_campaign=referrer&utm_content=INV-1001";
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", referrer));
        // Idling delivers the broadcast; both the app's stored token and the analytics receiver's
        // copy of the whole string are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("INV-1001", prefs.getTokenReferrer());
        assertEquals(referrer, CampaignTrackingReceiver.getLastReferrer());

        // Baselines before the start: the next start must fetch invite info for the stored token
        // and still register once.
        int before = served("/v1/wsreferral/inviteinfo");
        int registers = served("/v1/wspush/register");
        startApp();
        waitForServed("/v1/wsreferral/inviteinfo", before + 1);
        waitForServed("/v1/wspush/register", registers + 1);
    }

    // ---- helpers ----

    /** Delivers a push as Android does: the RECEIVE broadcast, then the service the receiver starts. */
    private void push(Bundle extras) throws Exception {
        // setPackage keeps the broadcast to this app's receivers.
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName()).putExtras(extras);
        app.sendBroadcast(gcm);
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService takes the intent off the started list, so each push reads the
        // service its own broadcast started.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
        // What IntentService's worker does with the started intent.
        Robolectric.buildService(GCMIntentService.class, started).create().get().onHandleIntent(started);
        // Idles again for work the handler posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Bundle server(int type, String fields) {
        Bundle b = new Bundle();
        b.putString("Title", "Aviso " + type);
        b.putString("message", "Mensaje " + type);
        // server(3, "") gives Payload {"type":3}; server(2, "\"pID\":\"1001\"") gives
        // {"type":2,"pID":"1001"}, the comma added only when fields is not empty.
        b.putString("Payload", "{\"type\":" + type + (fields.isEmpty() ? "" : "," + fields) + "}");
        return b;
    }

    private static Bundle marketing(String header, String title) {
        // Uses keys of its own instead of Title, message and Payload; callers add link, data or p.
        Bundle b = new Bundle();
        b.putString("messageFrom", "marketing");
        b.putString("header", header);
        b.putString("title", title);
        return b;
    }

    private NotificationManager manager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Notification notification(int id) {
        Notification n = shadowOf(manager()).getNotification(id);
        // Fails naming the id when nothing is posted under it.
        assertNotNull("notification " + id, n);
        return n;
    }

    /** The intent the notification's tap starts, checked to name the screen. */
    private Intent opens(int id, Class<? extends Activity> screen) {
        // getSavedIntent returns the intent the PendingIntent wraps, the one a tap would start.
        Intent intent = shadowOf(notification(id).contentIntent).getSavedIntent();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Logs in through the app and waits for the push registration the log-in starts. */
    private static void logIn() throws Exception {
        // The baseline is taken before log-in, so the + 1 wait covers the registration the log-in
        // starts.
        int before = served("/v1/wspush/register");
        TestHost.logIn();
        waitForServed("/v1/wspush/register", before + 1);
    }

    /** Starts the app from its launcher screen and waits until it moves on. */
    private void startApp() throws Exception {
        // The launcher action and category give the splash screen a real launch intent;
        // nextStarted returns once it starts the next screen.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        TestHost.nextStarted(Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get());
    }

    /** Requests the stub server has logged for the path. */
    private static int served(String path) throws Exception {
        // Same log file TestHost writes the server's output to, under stub.dir.
        File log = new File(System.getProperty("stub.dir", "target/stub-server"), "stub-server.log");
        int n = 0;
        for (String line : new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).split("\n")) {
            // A request shows as path followed by " -> " or by "?" and a query, so a longer path
            // sharing the prefix matches neither form.
            if (line.contains(path + " -> ") || line.contains(path + "?")) n++;
        }
        return n;
    }

    /** The count once no request for the path has come in for a while (earlier tests' tasks done). */
    private static int settled(String path) throws Exception {
        int n;
        do {
            n = served(path);
            // One pass reads, sleeps 500 ms and reads again; the loop ends when both reads agree,
            // that is when the count has stood still for half a second.
            Thread.sleep(500);
        } while (served(path) != n);
        return n;
    }

    private static void waitForServed(final String path, final int count) throws Exception {
        // At least, not exactly, since other tasks may add requests; fails after
        // TestHost.waitFor's 10 s.
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return served(path) >= count;
            }
        });
    }
}
