/*
 * Tests the account hub's orders and invoices screens against the test server, in the Robolectric
 * runner. Before each test the server starts, the splash screen's start intent is consumed, and
 * the customer logs in. The static helpers chain together: fromHub starts the screen behind a hub
 * row, rowWith finds a list position by the text its row shows, and openOrder goes from the orders
 * list into one order and waits until its totals are built. Screens are started from the intents
 * their parent launched, so each step needs the previous screen's click to have happened.
 */
package com.symerix.account.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.symerix.AppTestRunner;
import com.symerix.R;
import com.symerix.SplashScreenActivity;
import com.symerix.TestHost;
import com.symerix.account.AccountActivity;
import com.symerix.account.addresses.AddressDetailActivity;
import com.symerix.account.addresses.AddressEditorActivity;
import com.symerix.account.invoices.InvoicesActivity;
import com.symerix.catalog.products.product.ProductActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Orders, the invoice by email and as a PDF, and the invoices screen, from the account hub. */
@RunWith(AppTestRunner.class)
public class OrdersTest {

    @Before
    public void server() throws Exception {
        // The server runs first, because the splash screen and the login below both depend on it.
        TestHost.startServer();
        // The app starts through its splash screen, which makes the app's folders (invoices too).
        TestHost.nextStarted(Robolectric.buildActivity(SplashScreenActivity.class).setup().get());
        TestHost.logIn();
    }

    /** Opens the account hub's row and returns the screen it starts. */
    public static Activity fromHub(int row) throws Exception {
        // A fresh hub is built for each call, so the row click below never relies on an earlier
        // screen's state.
        Activity hub = Robolectric.buildActivity(AccountActivity.class).setup().get();
        ListView options = (ListView) hub.findViewById(R.id.lv_account_options);
        // The row is passed as both position and id, with no view. Row 0 leads to the orders list
        // and row 1 to the invoices screen.
        options.performItemClick(null, row, row);
        // The intent the hub started is the one opened, so the result is whatever screen the row
        // launches.
        return TestHost.open(TestHost.nextStarted(hub));
    }

    /** Waits until the list has rows and returns the position whose item's text contains the key. */
    public static int rowWith(final ListView list, final String key) throws Exception {
        // A one-slot array lets the anonymous Callable write the position the method returns. -1
        // means no row has matched yet.
        final int[] at = {-1};
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The null check is repeated on every poll, because the adapter may not be set
                // until loading ends.
                for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                    // Passing null as the recycled view makes the adapter inflate a fresh row,
                    // whether or not it is on screen.
                    View row = list.getAdapter().getView(i, null, list);
                    // The loop never breaks, so if several rows contain the key, the last one
                    // wins.
                    if (texts(row).contains(key)) at[0] = i;
                }
                return at[0] >= 0;
            }
        });
        return at[0];
    }

    /**
     * Each TextView's text is appended with a "|" after it, and view groups are walked depth
     * first. For example, a row with "5001" and "Entregado" gives "5001|Entregado|". Other views
     * add nothing.
     */
    public static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder b = new StringBuilder();
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) b.append(texts(((android.view.ViewGroup) v).getChildAt(i)));
        }
        return b.toString();
    }

    static OrderActivity openOrder(String id) throws Exception {
        Activity list = fromHub(0);
        ListView orders = (ListView) list.findViewById(R.id.lv_orders);
        int row = rowWith(orders, id);
        orders.performItemClick(null, row, row);
        final OrderActivity order = TestHost.open(TestHost.nextStarted(list));
        // The order's data arrives after the screen opens. Children in the totals layout are the
        // sign that loading has finished.
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((LinearLayout) order.findViewById(R.id.layout_order_totals)).getChildCount() > 0;
            }
        });
        return order;
    }

    public static void waitForToast(final String text) throws Exception {
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only the latest toast is compared, so a toast shown earlier and then replaced
                // does not count.
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void orderShowsAddressProductsAndTotalsAndOpensAProduct() throws Exception {
        OrderActivity order = openOrder("5001");
        assertEquals("5001", ((TextView) order.findViewById(R.id.tv_order_id)).getText().toString());
        assertEquals("Entregado", ((TextView) order.findViewById(R.id.tv_order_state)).getText().toString());
        assertEquals("Ana García", ((TextView) order.findViewById(R.id.tv_order_delivery_name)).getText().toString());
        LinearLayout totals = (LinearLayout) order.findViewById(R.id.layout_order_totals);
        // The order has three totals rows, and the final value is read from the third of them.
        assertEquals(3, totals.getChildCount());
        TextView last = (TextView) totals.getChildAt(2).findViewById(R.id.tv_order_total_final_value);
        assertEquals("76,80€", last.getText().toString());
        ListView products = (ListView) order.findViewById(R.id.lv_order_products);
        assertEquals(1 + 2, products.getAdapter().getCount());
        // Clicking position 1 must start the product screen with the product's id as an extra.
        products.performItemClick(null, 1, 1);
        Intent product = TestHost.nextStarted(order);
        assertEquals(ProductActivity.class.getName(), product.getComponent().getClassName());
        assertEquals("1001", product.getStringExtra("id_product"));
    }

    @Test
    public void orderLoadsAgainWhenTheScreenIsRecreated() throws Exception {
        Activity list = fromHub(0);
        ListView orders = (ListView) list.findViewById(R.id.lv_orders);
        int row = rowWith(orders, "5001");
        orders.performItemClick(null, row, row);
        // The intent is built here instead of opened through TestHost, so the controller can
        // recreate the screen. The order must then load again in the new instance.
        final OrderActivity order = Robolectric.buildActivity(OrderActivity.class, TestHost.nextStarted(list))
                .setup().recreate().get();
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((LinearLayout) order.findViewById(R.id.layout_order_totals)).getChildCount() > 0;
            }
        });
        assertEquals("5001", ((TextView) order.findViewById(R.id.tv_order_id)).getText().toString());
        // The invoices menu item is rebuilt after recreation too.
        assertTrue(shadowOf(order).getOptionsMenu().findItem(R.id.menu_overflow_invoices).isVisible());
    }

    @Test
    public void invoiceIsEmailedToTheCustomer() throws Exception {
        OrderActivity order = openOrder("5001");
        shadowOf(order).clickMenuItem(R.id.action_send_invoice);
        // While the mail is being sent, a progress dialog is shown with the customer's address in
        // its message.
        ProgressDialog sending = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(sending).getMessage().toString().contains("ana@mail.example"));
        waitForToast(order.getString(R.string.order_invoice_sent));
    }

    @Test
    public void invoicePdfIsSavedAndOpenedInAViewer() throws Exception {
        OrderActivity order = openOrder("5001");
        shadowOf(order).clickMenuItem(R.id.action_invoice);
        Intent view = TestHost.nextStarted(order);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        File pdf = new File(view.getData().getPath());
        // The PDF is named after invoice 7001, not after order 5001, and is saved in the invoices
        // folder the splash screen created.
        assertTrue(pdf.getPath().endsWith("/ShopApp/ShopApp Invoices/invoice_7001.pdf"));
        // ISO-8859-1 maps each byte to one char, so the binary file can be searched as a string.
        String content = new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1");
        assertTrue(content.startsWith("%PDF-1.4") && content.contains("(Factura A-2026-0001)"));
    }

    @Test
    public void invoiceRefusedAsJsonShowsTheServersMessage() throws Exception {
        OrderActivity order = openOrder("5002");
        // a session the server no longer knows: its message, accents and all
        new com.symerix.prefs.AppPreferences(order).setStoreData("");
        // The download is called directly with an invoice id and URL, not through the menu.
        order.downloadInvoice("7001", "https://api.store.example/v1/wscustomer/invoices/7001");
        waitForToast("Inicia sesión para descargar tus facturas");
        // When the refusal comes back, no viewer is started.
        assertEquals(null, shadowOf(order).getNextStartedActivity());
    }

    @Test
    public void invoicesScreenListsAddressesAndDownloadsAnInvoice() throws Exception {
        final Activity screen = fromHub(1);
        // Hub row 1 opens the invoices screen.
        assertEquals(InvoicesActivity.class, screen.getClass());
        ListView addresses = (ListView) screen.findViewById(R.id.lv_invoices_addresses);
        int row = rowWith(addresses, "García Deportes SL");
        addresses.performItemClick(null, row, row);
        Intent detail = TestHost.nextStarted(screen);
        assertEquals(AddressDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail intent carries the "invoice" extra as true. With false as the default, a
        // missing extra fails the check.
        assertTrue(detail.getBooleanExtra("invoice", false));
        screen.findViewById(R.id.tv_invoices_addresses_create).performClick();
        Intent create = TestHost.nextStarted(screen);
        assertEquals(AddressEditorActivity.class.getName(), create.getComponent().getClassName());

        // The same screen also lists the invoices, and clicking one downloads it and opens the
        // PDF.
        ListView invoices = (ListView) screen.findViewById(R.id.lv_invoices);
        row = rowWith(invoices, "A-2026-0001");
        invoices.performItemClick(null, row, row);
        Intent view = TestHost.nextStarted(screen);
        assertEquals("application/pdf", view.getType());
        // The opened file must exist and hold some bytes.
        assertTrue(new File(view.getData().getPath()).length() > 0);
    }
}
