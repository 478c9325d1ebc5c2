/*
 * Robolectric tests of the account screens, run against a test server that a @Before method starts
 * for each test. Helpers build Callable conditions (shown, rows, status) that until hands to
 * TestHost.waitFor, and click pairs a view click with HomeTest.next to get the intent it started.
 * newCustomer signs up through the registration form, so the address and personal-data tests begin
 * from an account with none. Screens are built with Robolectric controllers, and tests that need a
 * reload drive the lifecycle with pause and resume or with recreate.
 */
package com.symerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.symerix.account.AccountSettingsActivity;
import com.symerix.account.access.AccessActivity;
import com.symerix.account.addresses.Address;
import com.symerix.account.addresses.AddressDetailActivity;
import com.symerix.account.addresses.AddressEditorActivity;
import com.symerix.account.addresses.AddressesActivity;
import com.symerix.account.favourites.FavouritesActivity;
import com.symerix.account.inbox.InboxActivity;
import com.symerix.account.invoices.InvoicesActivity;
import com.symerix.account.newsletters.NewslettersActivity;
import com.symerix.account.ntaddresses.NTAddressesActivity;
import com.symerix.account.ntcard.NTCardActivity;
import com.symerix.account.orders.OrderActivity;
import com.symerix.account.orders.OrderListActivity;
import com.symerix.account.paytpvcards.CardListActivity;
import com.symerix.account.points.PointsActivity;
import com.symerix.account.referrals.ReferralsActivity;
import com.symerix.account.reviews.CustomerReviewsActivity;
import com.symerix.account.tickets.TicketsActivity;
import com.symerix.account.vipcard.VipcardActivity;
import com.symerix.login.RegisterActivity;
import com.symerix.prefs.AppPreferences;
import com.symerix.staticweb.StaticWebActivity;
import com.symerix.staticweb.StaticWebUrls;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The customer account: hub, settings, personal data, addresses, cards and points, referrals. */
@RunWith(AppTestRunner.class)
public class AccountTest {

    /**
     * Backed by the application context, so it reads the same stored login state as the screens;
     * the hub test uses it to check that the last row logs out.
     */
    private final AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());

    @Before
    public void server() throws Exception {
        // Runs before every test, ahead of any screen being built.
        TestHost.startServer();
    }

    /**
     * Rethrows a failed wait as a new AssertionError whose message is c.toString() and whose cause
     * is the original error, so a timeout reports the condition's own description. Callables that
     * do not override toString give only the default class@hash text.
     */
    static void until(Callable<Boolean> c) throws Exception {
        try {
            TestHost.waitFor(c);
        } catch (AssertionError e) {
            throw new AssertionError(c.toString(), e);
        }
    }

    /**
     * The id must belong to a TextView or a subclass such as EditText; otherwise the cast throws
     * ClassCastException instead of the wait simply failing. isShown needs the view and every
     * ancestor to be visible and attached, so text inside a GONE parent does not count.
     */
    static Callable<Boolean> shown(final Activity a, final int id, final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View v = a.findViewById(id);
                return v != null && v.isShown() && ((TextView) v).getText().toString().contains(text);
            }

            @Override
            public String toString() {
                View v = a.findViewById(id);
                // Gives failure text such as "126" not in hidden 0 for a view that is hidden and
                // reads 0, or "no view" when the id is not in the layout.
                return "\"" + text + "\" not in " + (v == null ? "no view" : (v.isShown() ? "" : "hidden ") + ((TextView) v).getText());
            }
        };
    }

    /**
     * The count must be exact, so a list with more rows than n fails too; a list with no adapter
     * yet is simply not ready.
     */
    static Callable<Boolean> rows(final ListView list, final int n) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() == n;
            }
        };
    }

    /**
     * Clicks synchronously and returns whatever HomeTest.next reports for a. The tests treat that
     * as the intent the click started and pass it to TestHost.open or check it directly.
     */
    static Intent click(Activity a, int id) {
        a.findViewById(id).performClick();
        return HomeTest.next(a);
    }

    /** A fresh customer, signed up through the app's form: no phone, no birth date, no address. */
    static String newCustomer() throws Exception {
        final RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // System.nanoTime makes the address differ between calls, so repeated sign-ups within a
        // run do not reuse an email.
        String email = "new" + System.nanoTime() + "@mail.example";
        LoginTest.type(register, R.id.et_signup_firstname, "Nuria");
        LoginTest.type(register, R.id.et_signup_lastname, "Vidal");
        LoginTest.type(register, R.id.et_signup_email, email);
        LoginTest.type(register, R.id.et_signup_pass, "secret5");
        register.findViewById(R.id.rb_signup_female).performClick();
        register.findViewById(R.id.cb_signup_terms).performClick();
        register.findViewById(R.id.b_sign_up).performClick();
        // Returns only after the form has finished, so the caller's next screen starts once
        // sign-up is done.
        LoginTest.waitForFinish(register);
        return email;
    }

    @Test
    public void hubFromTheDrawerHeaderOpensEachScreenAndLogsOut() throws Exception {
        TestHost.logIn();
        MainActivity main = AppStartTest.laterLaunch("1", "11");
        main.drawerHeader.findViewById(R.id.layout_header_main_account).performClick();
        Activity hub = TestHost.open(HomeTest.next(main));
        ListView options = (ListView) hub.findViewById(R.id.lv_account_options);
        // Listed in the hub's row order: row i must start screens[i], so reordering the menu means
        // reordering this array.
        Class<?>[] screens = {OrderListActivity.class, InvoicesActivity.class, CustomerReviewsActivity.class,
                TicketsActivity.class, InboxActivity.class, FavouritesActivity.class, PointsActivity.class,
                VipcardActivity.class, NTCardActivity.class, ReferralsActivity.class, AccountSettingsActivity.class};
        // One row more than the eleven screens: the log-out row checked at the end.
        assertEquals(screens.length + 1, options.getAdapter().getCount());
        for (int i = 0; i < screens.length; i++) {
            // A null view with position and id both set to i is enough for the list to call its
            // item click listener.
            options.performItemClick(null, i, i);
            assertEquals(screens[i].getName(), HomeTest.next(hub).getComponent().getClassName());
        }
        // The last row clears the login, starts MainActivity and finishes the hub; all three are
        // checked right after the click.
        options.performItemClick(null, screens.length, screens.length);
        assertFalse(prefs.isLogged());
        assertEquals(MainActivity.class.getName(), HomeTest.next(hub).getComponent().getClassName());
        assertTrue(hub.isFinishing());
    }

    @Test
    public void settingsOpenAccessAddressesCardsAndNewsletters() throws Exception {
        TestHost.logIn();
        Activity settings = Robolectric.buildActivity(AccountSettingsActivity.class).setup().get();
        ListView options = (ListView) settings.findViewById(R.id.lv_account_options);
        // Settings reuses the lv_account_options id; its first four rows must open these screens
        // in this order.
        Class<?>[] screens = {AccessActivity.class, NTAddressesActivity.class, CardListActivity.class, NewslettersActivity.class};
        for (int i = 0; i < screens.length; i++) {
            options.performItemClick(null, i, i);
            assertEquals(screens[i].getName(), HomeTest.next(settings).getComponent().getClassName());
        }
    }

    @Test
    public void personalDataLoadsPicksABirthDateAndSaves() throws Exception {
        // A fresh account, so the birth date is still unset and the form shows the select prompt.
        newCustomer();
        AccessActivity access = Robolectric.buildActivity(AccessActivity.class).setup().get();
        until(shown(access, R.id.et_acces_personal_firstname, "Nuria"));
        TextView dob = (TextView) access.findViewById(R.id.tv_acces_born_date);
        assertEquals(access.getString(R.string.access_dob_select), dob.getText().toString());
        dob.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at 0, so month 5 is June; the date reads 20/06/1985 after the
        // reload below.
        picker.updateDate(1985, 5, 20);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // Runs the work that the OK click posted to the main thread before the label is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dob.getText().toString(), dob.getText().toString().endsWith("1985"));
        LoginTest.type(access, R.id.et_acces_personal_phone, "611222333");
        LoginTest.type(access, R.id.et_acces_personal_lastname, "Vidal Puig");
        // Saving is a menu action; the test then waits for the screen to finish and expects
        // RESULT_OK.
        shadowOf(access).clickMenuItem(R.id.action_ok);
        LoginTest.waitForFinish(access);
        assertEquals(Activity.RESULT_OK, shadowOf(access).getResultCode());

        // A new instance, so the values checked here are the ones it loads after the save, not the
        // ones typed. The stored birth date also makes its field no longer clickable.
        AccessActivity again = Robolectric.buildActivity(AccessActivity.class).setup().get();
        until(shown(again, R.id.tv_acces_born_date, "20/06/1985"));
        assertEquals("611222333", ((EditText) again.findViewById(R.id.et_acces_personal_phone)).getText().toString());
        assertEquals("Vidal Puig", ((EditText) again.findViewById(R.id.et_acces_personal_lastname)).getText().toString());
        assertFalse(again.findViewById(R.id.tv_acces_born_date).isClickable());
    }

    /** Fills the editor (a new address takes its country's fields from the server) and saves it. */
    static void saveNewAddress(Activity list, int newButton, String street) throws Exception {
        // The editor fetches the new address's country fields from the server; the test waits
        // until both have been added as rows of layout_address_editor_fields.
        final AddressEditorActivity editor = TestHost.open(click(list, newButton));
        final LinearLayout fields = (LinearLayout) editor.findViewById(R.id.layout_address_editor_fields);
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return fields.getChildCount() == 2;
            }
        });
        LoginTest.type(editor, R.id.et_address_editor_firstname, "Nuria");
        LoginTest.type(editor, R.id.et_address_editor_lastname, "Vidal");
        LoginTest.type(editor, R.id.et_address_editor_street, street);
        LoginTest.type(editor, R.id.et_address_editor_postcode, "08001");
        ((EditText) fields.getChildAt(0).findViewById(R.id.et_address_editor_field)).setText("Barcelona");
        // Only the first country field is filled at this point, so this save must stop at the form
        // error toast; the second field is then set and the form saved again.
        editor.findViewById(R.id.tv_address_editor_save).performClick();
        // the town is required
        assertEquals(editor.getString(R.string.address_form_error), ShadowToast.getTextOfLatestToast());
        ((EditText) fields.getChildAt(1).findViewById(R.id.et_address_editor_field)).setText("Barcelona");
        editor.findViewById(R.id.tv_address_editor_save).performClick();
        LoginTest.waitForFinish(editor);
    }

    /** Back on the screen: it reloads on resume. */
    static void reload(ActivityController<?> screen) {
        // Going through onPause and onResume makes the screen fetch its list again.
        screen.pause().resume();
    }

    @Test
    public void checkoutAddressesButtonEditsOnceTheFirstAddressIsAdded() throws Exception {
        newCustomer();
        ActivityController<AddressesActivity> back = Robolectric.buildActivity(AddressesActivity.class).setup();
        AddressesActivity screen = back.get();
        // Before any address exists the button reads address_add_new; once the first is saved and
        // the screen reloaded, it reads address_edit.
        until(shown(screen, R.id.tv_address_new_edit, screen.getString(R.string.address_add_new)));
        saveNewAddress(screen, R.id.tv_address_new_edit, "Carrer Nou 1");
        reload(back);
        until(shown(screen, R.id.tv_address_new_edit, screen.getString(R.string.address_edit)));
    }

    @Test
    public void addressesAreCreatedUpToThreeEditedAndDeleted() throws Exception {
        newCustomer();
        ActivityController<NTAddressesActivity> back = Robolectric.buildActivity(NTAddressesActivity.class).setup();
        NTAddressesActivity list = back.get();
        until(shown(list, R.id.tv_ntaddress_alert, list.getString(R.string.address_empty)));
        saveNewAddress(list, R.id.tv_ntaddress_new, "Carrer Nou 1");
        reload(back);
        final ListView rows = (ListView) list.findViewById(R.id.lv_address_list);
        until(rows(rows, 1));
        saveNewAddress(list, R.id.tv_ntaddress_new, "Carrer Nou 2");
        // Two saves without a reload between them; the list shows three rows only after the next
        // reload.
        saveNewAddress(list, R.id.tv_ntaddress_new, "Carrer Nou 3");
        reload(back);
        until(rows(rows, 3));
        // With three addresses saved, the new button shows address_max_error as a toast.
        list.findViewById(R.id.tv_ntaddress_new).performClick();
        assertEquals(list.getString(R.string.address_max_error), ShadowToast.getTextOfLatestToast());

        // the last one (not the default) is deleted from its detail screen
        rows.performItemClick(null, 2, 2);
        // Row position 2 is the third address; its detail screen deletes it through the
        // action_clear menu item.
        AddressDetailActivity detail = TestHost.open(HomeTest.next(list));
        shadowOf(detail).clickMenuItem(R.id.action_clear);
        LoginTest.waitForFinish(detail);
        reload(back);
        until(rows(rows, 2));

        // the first one is edited
        rows.performItemClick(null, 0, 0);
        detail = TestHost.open(HomeTest.next(list));
        shadowOf(detail).clickMenuItem(R.id.action_edit);
        AddressEditorActivity editor = TestHost.open(HomeTest.next(detail));
        assertEquals("Carrer Nou 1", ((EditText) editor.findViewById(R.id.et_address_editor_street)).getText().toString());
        LoginTest.type(editor, R.id.et_address_editor_street, "Carrer Vell 9");
        editor.findViewById(R.id.tv_address_editor_save).performClick();
        LoginTest.waitForFinish(editor);
        reload(back);
        // Waits for the reloaded list's first Address to hold the edited street.
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows.getAdapter() != null && ((Address) rows.getAdapter().getItem(0)).getStreet().equals("Carrer Vell 9");
            }
        });

        // an invoice address, from the second tab: company and VAT number instead of names
        ((android.support.v4.view.ViewPager) list.findViewById(R.id.ntaddresses_viewpager)).setCurrentItem(1);
        // The same new button, on the second tab, starts an editor for an invoice address, whose
        // names block is GONE.
        AddressEditorActivity editInvoice = TestHost.open(click(list, R.id.tv_ntaddress_new));
        final LinearLayout fields = (LinearLayout) editInvoice.findViewById(R.id.layout_address_editor_fields);
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return fields.getChildCount() == 2;
            }
        });
        assertEquals(View.GONE, editInvoice.findViewById(R.id.layout_address_editor_names).getVisibility());
        LoginTest.type(editInvoice, R.id.et_address_editor_company, "Vidal Tallers SL");
        LoginTest.type(editInvoice, R.id.et_address_editor_vat, "B7654321");
        LoginTest.type(editInvoice, R.id.et_address_editor_street, "Carrer Nou 1");
        LoginTest.type(editInvoice, R.id.et_address_editor_postcode, "08001");
        // Both country fields are filled at once this time, so a single save is enough.
        for (int i = 0; i < 2; i++) {
            ((EditText) fields.getChildAt(i).findViewById(R.id.et_address_editor_field)).setText("Barcelona");
        }
        editInvoice.findViewById(R.id.tv_address_editor_save).performClick();
        LoginTest.waitForFinish(editInvoice);
        reload(back);
        // Invoice addresses have their own ListView, lv_invoices_addresses, separate from
        // lv_address_list.
        until(rows((ListView) list.findViewById(R.id.lv_invoices_addresses), 1));
    }

    @Test
    public void leavingTheNewAddressFormBeforeItsFieldsFailToLoadDoesNotCrash() throws Exception {
        newCustomer();
        NTAddressesActivity list = Robolectric.buildActivity(NTAddressesActivity.class).setup().get();
        until(shown(list, R.id.tv_ntaddress_alert, list.getString(R.string.address_empty)));
        // The editor intent is taken now, while requests still reach the server; the proxy below
        // only affects connections opened after it is set.
        Intent create = click(list, R.id.tv_ntaddress_new);
        // the connection is lost: requests wait until the form is left, then find no way out
        final CountDownLatch left = new CountDownLatch(1);
        ProxySelector direct = ProxySelector.getDefault();
        // Every connection the process opens while this selector is installed blocks in select
        // until the latch opens, and is then sent to an HTTP proxy on loopback port 1 instead of
        // the server.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                try {
                    left.await();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and still returns the proxy, so an interrupted
                    // request goes the same way.
                    Thread.currentThread().interrupt();
                }
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getLoopbackAddress(), 1)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
        // The finally block opens the latch and restores the default selector even when the wait
        // fails; left closed, later connections in this JVM would block in select.
        try {
            ActivityController<AddressEditorActivity> editor = Robolectric.buildActivity(AddressEditorActivity.class, create).setup();
            final ProgressBar progress = (ProgressBar) editor.get().findViewById(R.id.pb_address_editor);
            // Back and full destruction happen before the latch opens, so the failed load reaches
            // an editor that is already gone.
            editor.get().onBackPressed();
            editor.pause().stop().destroy();
            left.countDown();
            // The progress bar reaching GONE shows that the load's failure was handled after the
            // editor was destroyed.
            until(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return progress.getVisibility() == View.GONE;
                }
            });
        } finally {
            // A second countDown is harmless: the count stays at zero.
            left.countDown();
            ProxySelector.setDefault(direct);
        }
    }

    @Test
    public void checkoutAddressesShowTheDefaultAndTheList() throws Exception {
        TestHost.logIn();
        AddressesActivity screen = Robolectric.buildActivity(AddressesActivity.class).setup().get();
        ListView rows = (ListView) screen.findViewById(R.id.lv_address_list);
        until(rows(rows, 2));
        assertEquals(screen.getString(R.string.address_edit), ((TextView) screen.findViewById(R.id.tv_address_new_edit)).getText().toString());
        Intent edit = click(screen, R.id.tv_address_new_edit);
        // The edit intent carries mode 1 and the Address whose id is 1101.
        assertEquals(1, edit.getIntExtra("mode", 0));
        assertEquals("1101", ((Address) edit.getSerializableExtra("address")).getAddressBookId());
    }

    @Test
    public void checkoutAddressesShowAgainWhenTheScreenIsRecreated() throws Exception {
        TestHost.logIn();
        ActivityController<AddressesActivity> controller = Robolectric.buildActivity(AddressesActivity.class).setup();
        until(rows((ListView) controller.get().findViewById(R.id.lv_address_list), 2));
        // recreate builds a new instance, and the list must fill again on it, not only on the
        // first one.
        AddressesActivity screen = controller.recreate().get();
        until(rows((ListView) screen.findViewById(R.id.lv_address_list), 2));
    }

    @Test
    public void addressFieldRules() throws Exception {
        String town = "{\"key\":\"city\",\"label\":\"Localidade\",\"value\":\"Porto\",\"rel\":\"town_id\"}";
        String zone = "{\"key\":\"state\",\"label\":\"Distrito\",\"value\":\"Porto\",\"rel\":\"zone_id\"}";
        // The country fields arrive as AddressData.CountryData, here with the town entry (rel
        // town_id) ahead of the zone entry.
        String json = "{\"FirstName\":\"Ana\",\"LastName\":\"G\",\"Address\":{\"AddressPostCode\":\"4000\",\"AddressStreet\":\"Rua 1\","
                + "\"AddressData\":{\"country_id\":\"PT\",\"CountryData\":[" + town + "," + zone + "]}}}";
        Address a = Address.fromJson(new JSONObject(json));
        // a list that starts with the town is reversed
        assertEquals("state", a.getFields().get(0).getKey());
        assertEquals("city", a.getFields().get(1).getKey());
        assertTrue(a.isValid(false));
        // an invoice address needs company and VAT number
        assertFalse(a.isValid(true));
        a.setCompanyName("X SL");
        a.setVatNumber("B1");
        assertTrue(a.isValid(true));
        // every country field, the postcode and the street are required
        a.getFields().get(1).setValue("");
        assertFalse(a.isValid(false));
        a.getFields().get(1).setValue("Porto");
        a.setStreet("");
        assertFalse(a.isValid(false));
        // the order is kept otherwise
        Address b = Address.fromJson(new JSONObject(json.replace(town + "," + zone, zone + "," + town)));
        assertEquals("state", b.getFields().get(0).getKey());
    }

    @Test
    public void ntCardVipCardAndPointsShowBalancesAndRowsOpenTheOrder() throws Exception {
        TestHost.logIn();
        NTCardActivity card = Robolectric.buildActivity(NTCardActivity.class).setup().get();
        // Points are shown as a whole number, and euros with a decimal comma and the sign after.
        until(shown(card, R.id.tv_ntcard_balance_points, "126"));
        assertEquals("8,84€", ((TextView) card.findViewById(R.id.tv_ntcard_balance_euros)).getText().toString());
        assertTrue(((TextView) card.findViewById(R.id.tv_ntcard_number)).getText().toString().endsWith("6012 0000 1001"));
        // The card screen's pager has two pages.
        assertEquals(2, ((android.support.v4.view.ViewPager) card.findViewById(R.id.nt_card_viewpager)).getAdapter().getCount());

        VipcardActivity vip = Robolectric.buildActivity(VipcardActivity.class).setup().get();
        ListView vipRows = (ListView) vip.findViewById(R.id.lv_vipcard);
        until(rows(vipRows, 2));
        vipRows.performItemClick(null, 0, 0);
        Intent order = HomeTest.next(vip);
        assertEquals(OrderActivity.class.getName(), order.getComponent().getClassName());
        // The first VIP row carries order 5001, passed to OrderActivity as the id_order extra.
        assertEquals("5001", order.getStringExtra("id_order"));

        PointsActivity points = Robolectric.buildActivity(PointsActivity.class).setup().get();
        ListView pointRows = (ListView) points.findViewById(R.id.lv_points);
        until(rows(pointRows, 3));
        pointRows.performItemClick(null, 0, 0);
        assertEquals("5001", HomeTest.next(points).getStringExtra("id_order"));
        // a row without an order opens nothing
        pointRows.performItemClick(null, 2, 2);
        assertEquals(null, HomeTest.next(points));

        // a customer without a VIP card sees an empty one
        TestHost.logIn("luis@mail.example", "secret2");
        card = Robolectric.buildActivity(NTCardActivity.class).setup().get();
        until(shown(card, R.id.tv_ntcard_balance_euros, "0€"));
    }

    /** Answers the confirmation the activity opened, "SI" or "NO". */
    static void confirm(boolean yes) {
        // The first idle lets the dialog appear so that getLatestAlertDialog finds it; the second
        // runs what the button's handler posted.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(yes ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The preferral card in a status: 0 the invitation text and "how it works", 1 the bound
     * customer, 2 a request sent (cancel only), 3 a request received (cancel and accept); with the
     * customer's initial.
     */
    static Callable<Boolean> status(final Activity a, final int status, final String initial) {
        // expected is indexed by status, so only 0 to 3 are valid; any other value throws
        // ArrayIndexOutOfBoundsException inside the wait. For status 2, layout_preferral_buttons
        // must be visible and tv_preferral_button_b hidden. A null initial skips the initial
        // check.
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                boolean buttons = a.findViewById(R.id.layout_preferral_buttons).getVisibility() == View.VISIBLE;
                boolean accept = a.findViewById(R.id.tv_preferral_button_b).getVisibility() == View.VISIBLE;
                boolean bound = a.findViewById(R.id.layout_preferral_binded).getVisibility() == View.VISIBLE;
                boolean invite = a.findViewById(R.id.tv_preferral_how_works_open).getVisibility() == View.VISIBLE;
                String shown = ((TextView) a.findViewById(R.id.tv_preferral_initial)).getText().toString();
                boolean[] expected = {invite && !buttons && !bound, bound && !buttons, buttons && !accept, buttons && accept};
                // card_preferral must also be visible, so a hidden card fails every status.
                return a.findViewById(R.id.card_preferral).getVisibility() == View.VISIBLE && expected[status]
                        && (initial == null || initial.equals(shown));
            }
        };
    }

    @Test
    public void referralsPreferralStatusesActionsInvitesAndTerms() throws Exception {
        TestHost.logIn();
        ActivityController<ReferralsActivity> controller = Robolectric.buildActivity(ReferralsActivity.class).setup();
        final ReferralsActivity screen = controller.get();
        // status 3: invitations received, the oldest first (Pablo); declining one shows the next (Elena)
        until(status(screen, 3, "P"));
        assertEquals(screen.getString(R.string.preferrals_button_accept),
                ((TextView) screen.findViewById(R.id.tv_preferral_button_b)).getText().toString());
        // Button a declines behind a confirmation; button b accepts straight away, without one.
        screen.findViewById(R.id.tv_preferral_button_a).performClick();
        confirm(true);
        until(status(screen, 3, "E"));
        // accepting binds (status 1), with the notice
        screen.findViewById(R.id.tv_preferral_button_b).performClick();
        until(status(screen, 1, "E"));
        assertEquals("Elena gil", ((TextView) screen.findViewById(R.id.tv_preferral_name)).getText().toString());
        // layout_referrals_alert is the notice that appears after accepting.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_referrals_alert).getVisibility());
        assertTrue(((TextView) screen.findViewById(R.id.tv_preferral_date)).getText().toString()
                .startsWith(screen.getString(R.string.my_preferral_date)));
        // unbinding (status 0) after confirming; "NO" does nothing
        screen.findViewById(R.id.layout_preferral_button_unbind).performClick();
        // Answering no leaves the bound block visible.
        confirm(false);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_preferral_binded).getVisibility());
        screen.findViewById(R.id.layout_preferral_button_unbind).performClick();
        confirm(true);
        until(status(screen, 0, null));
        // The unbind button disappears once no customer is bound.
        assertFalse(screen.findViewById(R.id.layout_preferral_button_unbind).isShown());
        // choosing a referral sends the request (status 2), which can be cancelled
        GridView grid = (GridView) screen.findViewById(R.id.gv_referrals);
        // There are three candidates; item 1 gets the request, and the card then shows initial J.
        assertEquals(3, grid.getAdapter().getCount());
        grid.performItemClick(null, 1, 1);
        confirm(true);
        until(status(screen, 2, "J"));
        // The same button a cancels a sent request, again after a confirmation, which returns the
        // card to status 0.
        screen.findViewById(R.id.tv_preferral_button_a).performClick();
        confirm(true);
        until(status(screen, 0, null));

        // how it works, with the video
        screen.findViewById(R.id.tv_preferral_how_works_open).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_referrals_how_works).getVisibility());
        com.google.android.youtube.player.YouTubePlayerFragment video = (com.google.android.youtube.player.YouTubePlayerFragment)
                screen.getFragmentManager().findFragmentById(R.id.youtube_referrals_view_how_works);
        // The how-it-works fragment's player must hold this video id.
        assertEquals("st4nd1nV1d3", video.getPlayer().getVideoId());
        screen.findViewById(R.id.tv_preferral_how_works_close).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.layout_referrals_how_works).getVisibility());

        // invites: link to the clipboard, Facebook dialog, WhatsApp share, email chooser
        shadowOf(screen).clickMenuItem(R.id.invite_other);
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ClipboardManager c = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
                return c.getPrimaryClip() != null && c.getPrimaryClip().getItemAt(0).getText().toString().endsWith("INV-1001-ANA");
            }
        });
        shadowOf(screen).clickMenuItem(R.id.invite_facebook);
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                return d != null && d.isShowing() && shadowOf(d).getMessage().toString().endsWith("INV-1001-ANA");
            }
        });
        shadowOf(screen).clickMenuItem(R.id.invite_whatsapp);
        // nextStarted gives the intent the screen started; this one targets a single app package
        // and carries the text in EXTRA_TEXT.
        Intent whatsapp = TestHost.nextStarted(screen);
        assertEquals("com.whatsapp", whatsapp.getPackage());
        assertTrue(whatsapp.getStringExtra(Intent.EXTRA_TEXT).endsWith("INV-1001-ANA"));
        shadowOf(screen).clickMenuItem(R.id.invite_email);
        Intent chooser = TestHost.nextStarted(screen);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The email option wraps a text/html intent in a chooser, read back here from
        // EXTRA_INTENT.
        assertEquals("text/html", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        // terms
        Intent terms = click(screen, R.id.tv_footer_button_conditions_referrals);
        assertEquals(StaticWebActivity.class.getName(), terms.getComponent().getClassName());
        assertEquals(StaticWebUrls.getPageUrl(13), terms.getStringExtra("url"));

        // leaves no referrals screen visible to the next tests (pushes look at it)
        controller.pause().stop().destroy();
    }

    @Test
    public void referralProgrammeVideoPlaysForACustomerWithoutReferrals() throws Exception {
        // A second customer with no referrals, who gets the programme video on the main view.
        TestHost.logIn("luis@mail.example", "secret2");
        ActivityController<ReferralsActivity> controller = Robolectric.buildActivity(ReferralsActivity.class).setup();
        final com.google.android.youtube.player.YouTubePlayerFragment video = (com.google.android.youtube.player.YouTubePlayerFragment)
                controller.get().getFragmentManager().findFragmentById(R.id.youtube_referrals_view);
        // The player may not exist yet when setup returns, so the test waits for both the player
        // and its video id.
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return video.getPlayer() != null && "st4nd1nV1d3".equals(video.getPlayer().getVideoId());
            }
        });
        // Torn down so the next tests do not find a live referrals screen.
        controller.pause().stop().destroy();
    }
}
