/*
 * Checks the company and news screens that the drawer opens from a home screen reached through
 * laterLaunch. click taps a list row and returns the next started intent, as read by
 * HomeTest.next. loaded reads the URL a web view was last asked to load, so each step checks both
 * the intent and what the opened screen shows. The company list's four rows lead to two static
 * pages, the licences asset and the guide, whose details screen is followed through a spinner
 * change and a tel: link. News lists three articles and opens one, and a details screen built with
 * no topic finishes at once.
 */
package com.symerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;

import com.symerix.guide.GuideActivity;
import com.symerix.guide.GuideDetailsActivity;
import com.symerix.staticweb.StaticWebActivity;
import com.symerix.staticweb.StaticWebUrls;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The company pages and the news, opened from the drawer. */
@RunWith(AppTestRunner.class)
public class CompanyTest {

    /**
     * Every test here talks to the stub server, so it is started before each one.
     */
    @Before
    public void server() throws Exception {
        TestHost.startServer();
    }

    /**
     * Passing the row's view and adapter id to performItemClick makes the list's own listener run,
     * just as a real tap would.
     */
    static Intent click(Activity a, ListView list, int position) {
        list.performItemClick(list.getChildAt(position), position, list.getAdapter().getItemId(position));
        return HomeTest.next(a);
    }

    /**
     * webView is a view id, not a view; the shadow reports the URL last passed in for loading.
     */
    static String loaded(Activity a, int webView) {
        return shadowOf((WebView) a.findViewById(webView)).getLastLoadedUrl();
    }

    @Test
    public void companyListsGuideBestPriceConditionsAndLicences() throws Exception {
        MainActivity main = AppStartTest.laterLaunch("1", "11");
        // Drawer entry 11 opens the company list, which must hold exactly four rows.
        Activity company = TestHost.open(DrawerTest.tap(main, 11));
        ListView list = (ListView) company.findViewById(R.id.lv_company);
        assertEquals(4, list.getAdapter().getCount());

        // Row 1 leads to static page 1 and row 2 to page 0; the title check shows the page keeps
        // the label of the option that opened it.
        Intent bestPrice = click(company, list, 1);
        assertEquals(StaticWebUrls.getPageUrl(1), bestPrice.getStringExtra("url"));
        Activity page = TestHost.open(bestPrice);
        assertEquals(StaticWebUrls.getPageUrl(1), loaded(page, R.id.webView_static));
        assertEquals(company.getString(R.string.company_option_best_price), ((StaticWebActivity) page).getSupportActionBar().getTitle());
        // Only the intent is checked, so the conditions page is never opened.
        Intent conditions = click(company, list, 2);
        assertEquals(StaticWebUrls.getPageUrl(0), conditions.getStringExtra("url"));

        Activity licences = TestHost.open(click(company, list, 3));
        assertEquals(LicenseActivity.class, licences.getClass());
        // The licences screen loads a bundled asset rather than a server page; the "\A" delimiter
        // makes Scanner return the whole file as one token.
        assertEquals("file:///android_asset/licenses.html", loaded(licences, R.id.web_view));
        InputStream in = licences.getAssets().open("licenses.html");
        String html = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
        assertTrue(html.contains("Volley"));

        Activity guide = TestHost.open(click(company, list, 0));
        assertEquals(GuideActivity.class, guide.getClass());
        ListView topics = (ListView) guide.findViewById(R.id.lv_guide);
        assertEquals(7, topics.getAdapter().getCount());
        // Topic row 2 passes its position as pos, and the spinner starts on that same index while
        // the web view shows page 4. Selecting item 0 then loads page 2, so topic index and page
        // number do not map one to one.
        Intent topic = click(guide, topics, 2);
        assertEquals(2, topic.getIntExtra("pos", -1));
        GuideDetailsActivity details = TestHost.open(topic);
        Spinner spinner = (Spinner) details.findViewById(R.id.spinner_shop_guide);
        assertEquals(2, spinner.getSelectedItemPosition());
        assertEquals(StaticWebUrls.getPageUrl(4), loaded(details, R.id.webView_guide));
        spinner.setSelection(0);
        // The returned intent is not used; the URL check that follows reads the web view after the
        // new selection.
        HomeTest.next(details);
        assertEquals(StaticWebUrls.getPageUrl(2), loaded(details, R.id.webView_guide));

        // a tel: link opens the dialer
        WebView web = (WebView) details.findViewById(R.id.webView_guide);
        // A true result means the web view does not load the tel: link itself; the dial intent
        // started instead carries the same number.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:910000001"));
        Intent dial = HomeTest.next(details);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:910000001", dial.getDataString());
    }

    @Test
    public void guideDetailsWithoutTopicsCloses() throws Exception {
        // Built with no intent extras; having no topic to show, the screen finishes during setup.
        Activity details = org.robolectric.Robolectric.buildActivity(GuideDetailsActivity.class).setup().get();
        assertTrue(details.isFinishing());
    }

    @Test
    public void newsListsTheArticlesAndOpensOne() throws Exception {
        MainActivity main = AppStartTest.laterLaunch("1", "11");
        // Drawer entry 10 opens news, and GeozoneSectionTest.loaded hands back the article list
        // for the row checks.
        Activity news = TestHost.open(DrawerTest.tap(main, 10));
        ListView list = GeozoneSectionTest.loaded(news, R.id.lv_articles);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Horario de Navidad en nuestras tiendas", list.getAdapter().getItem(0));
        Intent article = click(news, list, 0);
        assertEquals(StaticWebActivity.class.getName(), article.getComponent().getClassName());
        // The article URL is news page 12 with the article id, 303, appended; the same string must
        // reach the web view once the screen opens.
        assertEquals(StaticWebUrls.getPageUrl(12) + "303", article.getStringExtra("url"));
        assertEquals(StaticWebUrls.getPageUrl(12) + "303", loaded(TestHost.open(article), R.id.webView_static));
    }
}
