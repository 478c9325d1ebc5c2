/*
 * Exercises ProductActivity and the screens it opens, against the server TestHost starts. Almost
 * every test begins with openProduct, which waits until the page has either set its product or is
 * finishing. The tests then tap views or menu items and check shown texts, toasts, AppPreferences
 * counters, started intents and tagged dialog fragments. toastSaid and shownDialog are the polling
 * conditions for results that arrive asynchronously, and listedIds gathers every text on a screen
 * for contains-checks. TestHost.logIn switches the stock alert and favourite flows to their
 * logged-in paths, and the last test recreates the activities to check that the same flows work
 * after a configuration change.
 */
package com.symerix.catalog.products.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.symerix.AppTestRunner;
import com.symerix.R;
import com.symerix.TestHost;
import com.symerix.account.favourites.FavouritesActivity;
import com.symerix.prefs.AppPreferences;
import com.symerix.staticweb.StaticWebActivity;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The product page's jobs: view, quick add, stock alert, favourite, share and better price. */
@RunWith(AppTestRunner.class)
public class ProductPageTest {

    @Before
    public void server() throws Exception {
        // Every test loads products from the server, so it is started before each one.
        TestHost.startServer();
    }

    /** Opens the product page as the lists do, and waits for its reply. */
    static ProductActivity openProduct(String id) throws Exception {
        final ProductActivity page = TestHost.open(new Intent(RuntimeEnvironment.getApplication(), ProductActivity.class)
                .putExtra("id_product", id));
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wait ends on either outcome, a loaded product or the page finishing, so an
                // unknown id such as 9999 can be asserted as finishing instead of timing out.
                return page.product != null || page.isFinishing();
            }
        });
        return page;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static Callable<Boolean> toastSaid(final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only the latest toast is compared, so the wait ends once the newest toast
                // carries exactly this text.
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        };
    }

    @Test
    public void showsProductWithTabsAndClosesOnError() throws Exception {
        ProductActivity page = openProduct("1005");
        assertEquals("Barrita Proteica Cacao - 12 x 60 g", text(page, R.id.tv_product_title));
        assertEquals("16.76€", text(page, R.id.tv_product_price));
        assertEquals("Sierra Nutrition", text(page, R.id.tv_product_manufacturer));
        assertTrue(text(page, R.id.tv_product_batch_expiry).contains("L10051"));
        LinearLayout alerts = (LinearLayout) page.findViewById(R.id.layout_product_alerts_container);
        // The product carries a single alert, and its line is checked below.
        assertEquals(1, alerts.getChildCount());
        // The expected line is the alert's name, the old-price label and the old price with two
        // decimals. String.format uses the default locale, so 4.19f gives "4.19" under an English
        // locale.
        assertEquals("Semana proteica. " + page.getString(R.string.product_alert_price_old) + " " + String.format("%.2f", 4.19f) + "€",
                ((TextView) alerts.findViewById(R.id.tv_layout_alert_text_main)).getText().toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.tv_tab_product_review).getVisibility());
        page.findViewById(R.id.tv_tab_product_review).performClick();
        // Tapping the review tab shows the block with the mean review scores.
        assertEquals(View.VISIBLE, page.findViewById(R.id.layout_product_mean_reviews).getVisibility());

        // a product out of stock with a date, and the nutrition tab's page
        ProductActivity casein = openProduct("1003");
        // Product 1003 is out of stock with a restock date, so the batch/expiry line shows the
        // restock label followed by that date, and the buy button reads "not available".
        assertEquals(casein.getString(R.string.product_reposition_text) + " 20/01/2027", text(casein, R.id.tv_product_batch_expiry));
        assertEquals(casein.getString(R.string.product_buy_not_available), text(casein, R.id.tv_product_buy));
        ProductActivity whey = openProduct("1001");
        whey.findViewById(R.id.tv_tab_product_nutritional_info).performClick();
        // The nutrition tab loads the nutrition-facts URL for the product's id into the
        // description WebView, and the WebView's shadow records the URL last loaded.
        assertEquals("https://api.store.example/v1/wsproduct/nutritionfacts?product_id=1001",
                shadowOf(whey.descriptionWebView).getLastLoadedUrl());

        assertTrue(openProduct("9999").isFinishing());
    }

    @Test
    public void quickAddPostsToCartAndCountsIt() throws Exception {
        final ProductActivity page = openProduct("1004");
        final AppPreferences prefs = new AppPreferences(page);
        // The cart count is read first, so the check does not depend on what earlier tests left in
        // the preferences.
        final int before = prefs.getCartNumItems();
        page.findViewById(R.id.layout_product_buy).performClick();
        TestHost.waitFor(toastSaid(page.getString(R.string.product_added)));
        assertEquals(before + 1, prefs.getCartNumItems());
        // The cart menu item's action view holds the badge, which must show the same incremented
        // count.
        TextView badge = (TextView) page.menu.findItem(R.id.action_cart).getActionView().findViewById(R.id.tv_cart_number);
        assertEquals(String.valueOf(before + 1), badge.getText().toString());
    }

    @Test
    public void stockAlertTakesFormWhenLoggedOutAndSendsAtOnceWhenLoggedIn() throws Exception {
        // Product 1003 is out of stock, so the buy button opens the "let me know" dialog instead
        // of adding to the cart.
        ProductActivity page = openProduct("1003");
        page.findViewById(R.id.layout_product_buy).performClick();
        DialogFragment dialog = shownDialog(page, "fragment_LetMeKnow");
        View form = dialog.getView();
        // When logged out, the dialog shows the contact block so a name and mail can be entered.
        assertEquals(View.VISIBLE, form.findViewById(R.id.layout_lmk_data).getVisibility());
        ((CheckBox) form.findViewById(R.id.cb_lmk_email)).setChecked(true);
        ((EditText) form.findViewById(R.id.et_dialog_lmk_mail)).setText("");
        form.findViewById(R.id.tv_dialog_lmk_ok).performClick();
        // With the email option checked and an empty mail, the form is refused with the mail-empty
        // toast.
        TestHost.waitFor(toastSaid(page.getString(R.string.let_me_know_mail_empty)));

        page.findViewById(R.id.layout_product_buy).performClick();
        // The dialog is opened again for the second attempt, this time with a mail and a name.
        form = shownDialog(page, "fragment_LetMeKnow").getView();
        ((CheckBox) form.findViewById(R.id.cb_lmk_email)).setChecked(true);
        ((EditText) form.findViewById(R.id.et_dialog_lmk_mail)).setText("eva@mail.example");
        ((EditText) form.findViewById(R.id.et_dialog_lmk_name)).setText("Eva");
        form.findViewById(R.id.tv_dialog_lmk_ok).performClick();
        // The confirmation toast names the product in lower case.
        TestHost.waitFor(toastSaid("Te avisaremos cuando caseína noche vuelva a estar disponible"));

        // Once logged in, no form is shown: tapping buy on the out-of-stock product 1007 sends the
        // alert at once.
        TestHost.logIn();
        page = openProduct("1007");
        page.findViewById(R.id.layout_product_buy).performClick();
        TestHost.waitFor(toastSaid("Te avisaremos cuando magnesio y zinc vuelva a estar disponible"));
    }

    /**
     * Waits until the fragment with this tag exists and has created its view, so callers can look
     * up views in getView() straight away.
     */
    static DialogFragment shownDialog(final android.support.v4.app.FragmentActivity a, final String tag) throws Exception {
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment f = a.getSupportFragmentManager().findFragmentByTag(tag);
                return f != null && f.getView() != null;
            }
        });
        return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void heartTogglesFavouriteListedInFavourites() throws Exception {
        TestHost.logIn();
        final ProductActivity page = openProduct("1006");
        // The server's favourite state may persist across tests, so the current state is read
        // first. If the product is already a favourite, the first tap removes it and a second tap
        // adds it back, so the product always ends as a favourite.
        boolean was = page.product.isFavourite();
        page.findViewById(R.id.img_product_favourite).performClick();
        TestHost.waitFor(toastSaid(was ? "Eliminado de tus favoritos" : "Añadido a tus favoritos"));
        if (was) {
            page.findViewById(R.id.img_product_favourite).performClick();
            TestHost.waitFor(toastSaid("Añadido a tus favoritos"));
        }
        assertTrue(page.product.isFavourite());
        // At least one favourite is counted, not exactly one, since others may already be stored.
        assertTrue(new AppPreferences(page).getNumFavourites() >= 1);

        final FavouritesActivity favourites = TestHost.open(new Intent(page, FavouritesActivity.class));
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The favourites fragment must be attached before the list-type menu item is
                // clicked.
                return favourites.getSupportFragmentManager().findFragmentById(R.id.fragment_container_favourites) != null;
            }
        });
        // Switching the list type rebuilds the favourites list, and the wait then looks for the
        // product's name among all shown texts.
        shadowOf(favourites).clickMenuItem(R.id.action_list_type);
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return listedIds(favourites).contains("Multivitamínico");
            }
        });
        // After the switch only one fragment is held, so the new list replaced the old one rather
        // than being added on top.
        assertEquals(1, favourites.getSupportFragmentManager().getFragments().size());

        page.findViewById(R.id.img_product_favourite).performClick();
        // The final tap removes the favourite again, so the product is no longer a favourite
        // afterwards.
        TestHost.waitFor(toastSaid("Eliminado de tus favoritos"));
    }

    /**
     * Returns the texts of every TextView on the screen, each followed by "|", for
     * contains-checks. Despite the name, it is matched against a product name here.
     */
    static String listedIds(Activity a) {
        StringBuilder names = new StringBuilder();
        collect(a.getWindow().getDecorView(), names);
        return names.toString();
    }

    /**
     * Depth-first walk: a view's own text is appended before its children are visited.
     */
    private static void collect(View v, StringBuilder out) {
        if (v instanceof TextView) out.append(((TextView) v).getText()).append('|');
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    @Test
    public void shareSendsProductUrl() throws Exception {
        ProductActivity page = openProduct("1004");
        shadowOf(page).clickMenuItem(R.id.action_share);
        // Sharing starts a chooser, and the actual share intent travels inside it as EXTRA_INTENT.
        Intent chooser = shadowOf(page).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the product's web page URL.
        assertEquals("https://www.store.example/barrita-avena-miel.html", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void betterPriceIsSentAndAnswered() throws Exception {
        ProductActivity page = openProduct("1006");
        page.findViewById(R.id.img_product_min_price).performClick();
        // Tapping the minimum-price icon must start an activity, which is opened as
        // BestPriceActivity.
        Intent next = shadowOf(page).getNextStartedActivity();
        assertNotNull(next);
        BestPriceActivity best = TestHost.open(next);
        // a tap on the guarantee's words opens its page
        View info = best.findViewById(R.id.tv_best_price_info);
        // The tap is sent as real touch events 5 pixels inside the top-left corner of the
        // guarantee text, so it is handled wherever touches land on that text rather than through
        // performClick.
        int[] at = new int[2];
        info.getLocationInWindow(at);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // ACTION_DOWN and then ACTION_UP are dispatched through the decor view to form one tap
            // at that point.
            best.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + 5, at[1] + 5, 0));
        }
        // That tap opens the guarantee's page in StaticWebActivity.
        assertEquals(StaticWebActivity.class.getName(), TestHost.nextStarted(best).getComponent().getClassName());
        ((EditText) best.findViewById(R.id.et_best_price_email)).setText("eva@mail.example");
        ((EditText) best.findViewById(R.id.et_best_price_url)).setText("https://otra.example/multi");
        ((EditText) best.findViewById(R.id.et_best_price_price)).setText("20");
        ((EditText) best.findViewById(R.id.et_best_price_units)).setText("1");
        best.findViewById(R.id.tv_best_price_send).performClick();
        // A competitor price of 20 is not below the shop's 11,95 €, so the form answers that our
        // price is already equal or lower.
        TestHost.waitFor(toastSaid("Nuestro precio (11,95 €) ya es igual o menor"));
        ((EditText) best.findViewById(R.id.et_best_price_price)).setText("10,50");
        best.findViewById(R.id.tv_best_price_send).performClick();
        TestHost.waitFor(toastSaid("Gracias. Revisaremos el precio de multivitamínico (10,50 €) y te escribiremos a eva@mail.example"));
    }

    @Test
    public void rotatedProductPageAndBetterPriceStillWork() throws Exception {
        // setup() runs the activity up to resumed, and recreate() then replaces it the way a
        // rotation does. The new instance must load product 1006 again on its own.
        ActivityController<ProductActivity> product = Robolectric.buildActivity(ProductActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProductActivity.class).putExtra("id_product", "1006")).setup();
        final ProductActivity page = product.recreate().get();
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return page.product != null;
            }
        });
        assertEquals(View.VISIBLE, page.findViewById(R.id.scrollView_product).getVisibility());
        page.findViewById(R.id.img_product_min_price).performClick();
        // The better-price screen is also recreated before it is filled in, and its send must
        // still produce the same answer.
        BestPriceActivity best = Robolectric.buildActivity(BestPriceActivity.class, TestHost.nextStarted(page)).setup().recreate().get();
        ((EditText) best.findViewById(R.id.et_best_price_email)).setText("eva@mail.example");
        ((EditText) best.findViewById(R.id.et_best_price_url)).setText("https://otra.example/multi");
        ((EditText) best.findViewById(R.id.et_best_price_price)).setText("20");
        ((EditText) best.findViewById(R.id.et_best_price_units)).setText("1");
        best.findViewById(R.id.tv_best_price_send).performClick();
        TestHost.waitFor(toastSaid("Nuestro precio (11,95 €) ya es igual o menor"));
    }
}
