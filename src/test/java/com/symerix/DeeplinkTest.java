/*
 * Delivers links to the splash screen as ACTION_VIEW intents, then checks which screen it starts
 * and with which extras. Each open call first stores section 1 and geozone 11 through
 * AppStartTest.setUp, so every link starts from the same state, and the splash must then be
 * finishing. Each linked path under the store site gets its own screen: products, categories,
 * brands, articles, campaigns and shops. An empty path or an unmatched route falls back to home,
 * with a link_error toast for the unmatched route. Invite links store a token and carry referral
 * data to home, where a dialog shows it; a referrals link reaches its screen only after
 * TestHost.logIn.
 */
package com.symerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubePlayerFragment;
import com.symerix.account.referrals.ReferralInfo;
import com.symerix.account.referrals.ReferralsActivity;
import com.symerix.catalog.filters.ProductsFilterActivity;
import com.symerix.catalog.products.product.ProductActivity;
import com.symerix.cms.CampaignProductsActivity;
import com.symerix.company.shops.ShopActivity;
import com.symerix.company.shops.ShopParser;
import com.symerix.prefs.AppPreferences;
import com.symerix.staticweb.StaticWebActivity;
import com.symerix.staticweb.StaticWebUrls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Links opened on the splash screen (ACTION_VIEW, as the system delivers them), and the referral invite. */
@RunWith(AppTestRunner.class)
public class DeeplinkTest {

    /**
     * The base of every link in these tests; routes are appended to it as paths.
     */
    private static final String WEB = "https://www.store.example/";

    @Before
    public void server() throws Exception {
        TestHost.startServer();
    }

    /** Opens the link on the splash screen of an app already set up in section 1, and returns the screen it starts. */
    static Intent open(String link) throws Exception {
        // Section 1 is written again on each call, so a section switch caused by one link does not
        // carry into the next.
        AppStartTest.setUp("1", "11");
        Activity splash = AppStartTest.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        // The splash hands straight over to the linked screen and closes itself, rather than
        // passing through home first.
        Intent next = TestHost.nextStarted(splash);
        assertTrue(splash.isFinishing());
        return next;
    }

    /**
     * The started intent names its component by string, so the class names are compared.
     */
    static void assertScreen(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void customSchemeIsUnwrappedAndAProductLinkMaySwitchTheSection() throws Exception {
        // The custom-scheme link wraps the real address in a target_url query parameter, encoded
        // with Uri.encode, and the splash follows the address inside.
        Intent product = open("ntapp://main?target_url=" + Uri.encode(WEB + "zapatillas-trail.html"));
        assertScreen(ProductActivity.class, product);
        // The product belongs to another section, so the stored section becomes 2 with its name,
        // and a toast ending in that name reports the switch.
        assertEquals("2001", product.getStringExtra("id_product"));
        assertEquals("Deeplink List", product.getStringExtra("list_source"));
        AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());
        assertEquals("2", prefs.getSectionId());
        assertEquals("Material deportivo", prefs.getSectionName());
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("Material deportivo"));
    }

    @Test
    public void routedLinksOpenTheScreenOfTheirType() throws Exception {
        Intent category = open(WEB + "proteinas");
        assertScreen(ProductsFilterActivity.class, category);
        // Category and brand links both open the filter screen and differ only in filter_type;
        // neither changes the stored section from 1.
        assertEquals("wsfilter/catproducts", category.getStringExtra("filter_type"));
        assertEquals("10", category.getStringExtra("filter_id"));
        assertEquals("Proteínas", category.getStringExtra("filter_name"));
        assertEquals("1", new AppPreferences(RuntimeEnvironment.getApplication()).getSectionId());

        Intent brand = open(WEB + "brand/norte-labs");
        assertScreen(ProductsFilterActivity.class, brand);
        assertEquals("wsfilter/manproducts", brand.getStringExtra("filter_type"));
        assertEquals("5", brand.getStringExtra("filter_id"));
        assertEquals("Norte Labs", brand.getStringExtra("filter_name"));

        Intent article = open(WEB + "noticias/301");
        assertScreen(StaticWebActivity.class, article);
        // Uses the same article URL form as the news list: page 12 plus the id taken from the
        // path.
        assertEquals(StaticWebUrls.getPageUrl(12) + "301", article.getStringExtra("url"));

        // index.html is handled like the empty path and starts home.
        assertScreen(MainActivity.class, open(WEB + "index.html"));

        Intent campaign = open(WEB + "promo/semana-proteica");
        assertScreen(CampaignProductsActivity.class, campaign);
        assertEquals("7", campaign.getStringExtra("id_campaign"));
        assertEquals("Semana proteica", campaign.getStringExtra("name_campaign"));

        Intent shop = open(WEB + "tiendas/gran-via");
        assertScreen(ShopActivity.class, shop);
        // The shop arrives whole as a serialized ShopParser extra, not just as an id.
        assertEquals("Store Gran Vía", ((ShopParser) shop.getSerializableExtra("shop")).getName());

        Intent referral = open(WEB + "referral");
        assertScreen(StaticWebActivity.class, referral);
        // This web route opens static page 13, unlike the apppreferral link below, which opens the
        // referrals screen.
        assertEquals(StaticWebUrls.getPageUrl(13), referral.getStringExtra("url"));
    }

    @Test
    public void emptyPathAndUnknownRouteStartAsUsual() throws Exception {
        assertScreen(MainActivity.class, open(WEB));
        // The bare site address starts home with no toast; an unknown path also starts home but
        // shows link_error.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        assertScreen(MainActivity.class, open(WEB + "no-such-page"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.link_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void inviteLinkWithoutTokenShowsLinkErrorThenStartsAsUsual() throws Exception {
        assertScreen(MainActivity.class, open(WEB + "appinvite"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.link_error), ShadowToast.getTextOfLatestToast());
        // Without a token parameter, no referrer token is stored.
        assertEquals(null, new AppPreferences(RuntimeEnvironment.getApplication()).getTokenReferrer());
    }

    @Test
    public void referralsLinkOpensReferralsOnlyWhenLoggedIn() throws Exception {
        // While logged out, the link falls back to home; after logIn, the same link opens the
        // referrals screen.
        assertScreen(MainActivity.class, open(WEB + "apppreferral"));
        TestHost.logIn();
        assertScreen(ReferralsActivity.class, open(WEB + "apppreferral"));
    }

    @Test
    public void inviteLinkStoresTheTokenAndHomeShowsTheReferralDialog() throws Exception {
        // The token from the query is stored, and referral data for it reaches home as
        // invite_data.
        Intent home = open(WEB + "appinvite?token=INV-1001-ANA");
        AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());
        assertEquals("INV-1001-ANA", prefs.getTokenReferrer());
        assertScreen(MainActivity.class, home);
        ReferralInfo invite = (ReferralInfo) home.getSerializableExtra("invite_data");
        assertEquals("Ana García", invite.getRefererName());

        MainActivity main = TestHost.open(home);
        View dialog = main.findViewById(R.id.layout_main_referrals_dialog_info);
        assertEquals(View.VISIBLE, dialog.getVisibility());
        // the text names the referrer in place of DNAME
        assertEquals(android.text.Html.fromHtml(main.getString(R.string.referral_dialog_text).replaceAll("DNAME", "Ana García")).toString(),
                ((TextView) main.findViewById(R.id.tv_dialog_referrals_subtitle)).getText().toString());
        // The rebate is shown with a comma decimal and a euro sign, as in -5,00 €.
        assertEquals("-5,00 €", ((TextView) main.findViewById(R.id.tv_dialog_referrals_first_order_referer_rebate)).getText().toString());
        YouTubePlayerFragment video = (YouTubePlayerFragment) main.getFragmentManager().findFragmentById(R.id.youtube_referrals_dialog_view);
        // The dialog's video fragment must hold a player already given the expected video id.
        assertNotNull(video.getPlayer());
        assertEquals("st4nd1nV1d3", video.getPlayer().getVideoId());
        // Showing the dialog marks the referrer as learned, and the last check below depends on
        // that flag.
        assertTrue(prefs.isReferrerLearned());

        // Closing sets the dialog to GONE, not INVISIBLE.
        main.findViewById(R.id.img_main_referrals_dialog_close).performClick();
        assertEquals(View.GONE, dialog.getVisibility());

        // once learned, a later start fetches no invite and shows no dialog
        Intent later = open(WEB);
        assertEquals(null, later.getSerializableExtra("invite_data"));
    }
}
