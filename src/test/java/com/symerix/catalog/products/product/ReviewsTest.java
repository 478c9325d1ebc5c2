/*
 * Tests the review list and the review form against the server TestHost starts.
 * ProductReviewsActivity is checked for paging, filtering by option, its mean score and expanding
 * a row. ReviewProductActivity is opened either from the product page's review dialog or from a
 * ProductReviews built out of JSON, and each review it sends is then looked up in the list. The
 * list only asks for its next page after laying out rows, so waitWithFrames runs the main looper
 * between checks and scrolls to the end on each round. listedReview combines both steps to find a
 * sent review by its comment.
 */
package com.symerix.catalog.products.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.symerix.AppTestRunner;
import com.symerix.R;
import com.symerix.TestHost;
import com.symerix.catalog.products.Product;
import com.symerix.utils.reviews.ProductReviews;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A product's reviews: paging, filter and scores; writing one; and the review's body. */
@RunWith(AppTestRunner.class)
public class ReviewsTest {

    @Before
    public void server() throws Exception {
        TestHost.startServer();
    }

    /** The product's reviews, every page loaded; the one with the comment. */
    static ReviewSummary listedReview(String productId, String comment) throws Exception {
        final ProductReviewsActivity screen = TestHost.open(new Intent(RuntimeEnvironment.getApplication(), ProductReviewsActivity.class)
                .putExtra("product_id", productId));
        // Each round scrolls to the last listed row, which makes the list ask for the next page.
        // The wait ends when the loaded count equals the total the server reported.
        waitWithFrames(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // the user scrolls down to the end of what is listed
                ListView list = (ListView) screen.findViewById(R.id.lv_product_reviews);
                if (list.getCount() > 0) list.setSelection(list.getCount() - 1);
                return screen.reviews != null && screen.reviews.size() == screen.totalReviews;
            }
        });
        // Returns the first review whose comment matches, or null when none does.
        for (ReviewSummary r : screen.reviews) if (comment.equals(r.getComment())) return r;
        return null;
    }

    /** Like TestHost.waitFor, and lets frames pass too, so the list lays out the pages it gets and asks for the next. */
    static void waitWithFrames(Callable<Boolean> condition) throws Exception {
        // Ten-second deadline. Each round runs main-looper tasks due within 20 ms and checks the
        // condition, then sleeps 20 ms so replies from other threads can arrive. It throws an
        // AssertionError if the time runs out.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (Boolean.TRUE.equals(condition.call())) return;
            Thread.sleep(20);
        }
        throw new AssertionError("condition not reached in 10 s");
    }

    static void waitCount(final ProductReviewsActivity screen, final int count) throws Exception {
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wait requires the exact count, so it does not end while the list still holds
                // more reviews from before a filter change.
                return screen.reviews != null && screen.reviews.size() == count;
            }
        });
    }

    @Test
    public void pagesFiltersAndExpandsReviews() throws Exception {
        // two reviews a page: the list asks for the second page as it reaches its end
        final ProductReviewsActivity screen = TestHost.open(new Intent(RuntimeEnvironment.getApplication(), ProductReviewsActivity.class)
                .putExtra("product_id", "1008"));
        // With two reviews to a page, the list reaches its full count only after it has asked for
        // every page.
        waitWithFrames(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // the user scrolls down to the end of what is listed
                ListView list = (ListView) screen.findViewById(R.id.lv_product_reviews);
                if (list.getCount() > 0) list.setSelection(list.getCount() - 1);
                return screen.reviews != null && screen.reviews.size() == screen.totalReviews;
            }
        });
        // At least four reviews means at least two pages, so paging is exercised.
        assertTrue(screen.totalReviews >= 4);
        // The page count is the total divided by two, rounded up; 5 reviews give (5 + 1) / 2 = 3
        // pages.
        assertEquals((screen.totalReviews + 1) / 2, screen.totalPages);
        assertEquals(View.GONE, screen.footerView.getVisibility());
        Spinner filter = (Spinner) screen.findViewById(R.id.spinner_product_reviews_atts);
        // The filter holds the "all" entry plus two option entries. Each label is the option name
        // with its review count.
        assertEquals(3, filter.getCount());
        assertEquals("500 g (2)", filter.getItemAtPosition(1).toString());
        // The "all" label comes from a string resource, so that text is replaced by "All" before
        // comparing, and its count must equal the total.
        assertEquals("All (" + screen.totalReviews + ")", filter.getItemAtPosition(0).toString().replace(screen.getString(R.string.product_reviews_attrs_all), "All"));
        filter.setSelection(1);
        // Choosing option 1 reloads the list with only that option's two reviews, its id becomes
        // selectedAttr, and the mean is recomputed for them.
        waitCount(screen, 2);
        assertEquals("1008-1", screen.selectedAttr);
        assertEquals("8.5", screen.meanView.getText().toString());
        // a tap opens that row's scores
        final ListView list = (ListView) screen.findViewById(R.id.lv_product_reviews);
        waitWithFrames(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getChildCount() >= 2;
            }
        });
        waitWithFrames(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getChildAt counts from the first visible row, so subtracting the first visible
                // position gives the view for item 1.
                View row = list.getChildAt(1 - list.getFirstVisiblePosition());
                // (tapped again if a late reload of the filtered list has reset the rows)
                if (row != null && !screen.reviews.get(1).isRecommended()) list.performItemClick(row, 1, 1);
                return row != null && screen.reviews.get(1).isRecommended() && !screen.reviews.get(0).isRecommended()
                        && row.findViewById(R.id.layout_row_product_reviews).getVisibility() == View.VISIBLE;
            }
        });
    }

    @Test
    public void reviewAskedOnProductPageIsSentAndListed() throws Exception {
        TestHost.logIn("eva@mail.example", "secret3");
        ProductActivity page = ProductPageTest.openProduct("1001");
        // For a logged-in user the product page offers a review in this dialog, and its OK button
        // starts the form.
        DialogFragment ask = ProductPageTest.shownDialog(page, "fragment_ReviewProductDialog");
        ask.getView().findViewById(R.id.tv_dialog_review_ok).performClick();
        final ReviewProductActivity form = TestHost.open(shadowOf(page).getNextStartedActivity());
        ViewGroup criteria = (ViewGroup) form.findViewById(R.id.layout_editable_rewiews_container);
        // The form shows one editable row per criterion, three for this product.
        assertEquals(3, criteria.getChildCount());
        ((SeekBar) criteria.getChildAt(0).findViewById(R.id.seek_review_value)).setProgress(7);
        // Moving the first criterion's bar to 7 shows a mean of 9.0.
        assertEquals("9.0", ((TextView) form.findViewById(R.id.tv_mean_editable_review_value)).getText().toString());
        ((EditText) form.findViewById(R.id.et_review_comment)).setText("Sabor suave, buena mezcla");
        form.findViewById(R.id.tv_set_product_review).performClick();
        // Without the terms accepted, sending only shows the terms error.
        assertEquals(form.getString(R.string.customer_reviews_error_terms), ShadowToast.getTextOfLatestToast());
        ((CheckBox) form.findViewById(R.id.cb_product_review_terms)).setChecked(true);
        form.findViewById(R.id.tv_set_product_review).performClick();
        DialogFragment ok = ProductPageTest.shownDialog(form, "fragment_ProductReviewedOkDialog");
        ok.getView().findViewById(R.id.tv_dialog_reviewed_ok_accept).performClick();
        // Accepting the success dialog finishes the form with RESULT_OK.
        assertTrue(form.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());

        ReviewSummary listed = listedReview("1001", "Sabor suave, buena mezcla");
        // The listed review shows the customer's name with the surname cut to an initial, and the
        // same mean as the form.
        assertEquals("Eva S.", listed.getCustomerName());
        assertEquals("9.0", listed.getMeanValue());
        // After reviewing, the reopened product page carries no review summary.
        assertNull(ProductPageTest.openProduct("1001").product.getReviewSummary());
    }

    static ReviewProductActivity openForm(String json) throws Exception {
        // The product is fixed as 1004. The JSON supplies the attribute fields and the criteria,
        // and the result travels to the form as the "data" extra.
        ProductReviews data = ProductReviews.fromJson(Product.fromJson(new JSONObject("{\"product_id\":\"1004\",\"product_name\":\"barrita avena y miel\"}")),
                new JSONObject(json));
        return TestHost.open(new Intent(RuntimeEnvironment.getApplication(), ReviewProductActivity.class).putExtra("data", data));
    }

    /**
     * Three criteria for the form, spliced into the JSON objects the tests build.
     */
    static final String CRITERIA = "\"criteria_template\":[{\"criteria_id\":\"1\",\"criteria_name\":\"Calidad\"},"
            + "{\"criteria_id\":\"2\",\"criteria_name\":\"Sabor\"},{\"criteria_id\":\"3\",\"criteria_name\":\"Relación calidad-precio\"}]";

    @Test
    public void reviewBodyCarriesAttributeAndIsNotSentWithout() throws Exception {
        TestHost.logIn("eva@mail.example", "secret3");
        // without an attribute to name, nothing is sent
        ReviewProductActivity without = openForm("{\"attrs_to_review\":[]," + CRITERIA + "}");
        ((CheckBox) without.findViewById(R.id.cb_product_review_terms)).setChecked(true);
        without.findViewById(R.id.tv_set_product_review).performClick();
        assertEquals(without.getString(R.string.comm_generic_error), ShadowToast.getTextOfLatestToast());
        // The looper is run so that any pending dialog would be committed before checking that
        // none was shown.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertNull(without.getSupportFragmentManager().findFragmentByTag("fragment_ProductReviewedOkDialog"));

        // with one, the review is stored under that product and option
        ReviewProductActivity with = openForm("{\"attribute_id\":\"1004\",\"attribute_option_name\":\"Presentación\","
                + "\"attribute_option_value\":\"12 x 40 g\"," + CRITERIA + "}");
        // The form labels the attribute with the option name and a colon.
        assertEquals("Presentación:", ((TextView) with.findViewById(R.id.tv_product_review_attribute)).getText().toString());
        ((EditText) with.findViewById(R.id.et_review_comment)).setText("Ricas y sin azúcar añadido");
        ((CheckBox) with.findViewById(R.id.cb_product_review_terms)).setChecked(true);
        with.findViewById(R.id.tv_set_product_review).performClick();
        ProductPageTest.shownDialog(with, "fragment_ProductReviewedOkDialog");
        ReviewSummary listed = listedReview("1004", "Ricas y sin azúcar añadido");
        assertEquals("Presentación", listed.getOptionName());
        assertEquals("12 x 40 g", listed.getOptionValue());
        // With no bar moved, the sent review's mean is 10.0.
        assertEquals("10.0", listed.getMeanValue());
    }

    @Test
    public void rotatedFormSendsAShortCommentThatIsListed() throws Exception {
        TestHost.logIn();
        // The product JSON has only an id, and the attribute id is the same 2002.
        ProductReviews data = ProductReviews.fromJson(Product.fromJson(new JSONObject("{\"product_id\":\"2002\"}")),
                new JSONObject("{\"attribute_id\":\"2002\"," + CRITERIA + "}"));
        // The form is recreated right after setup, as on a rotation, and must still send from its
        // new instance.
        ReviewProductActivity form = Robolectric.buildActivity(ReviewProductActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ReviewProductActivity.class).putExtra("data", data)).setup().recreate().get();
        ((EditText) form.findViewById(R.id.et_review_comment)).setText("Top");
        ((CheckBox) form.findViewById(R.id.cb_product_review_terms)).setChecked(true);
        form.findViewById(R.id.tv_set_product_review).performClick();
        ProductPageTest.shownDialog(form, "fragment_ProductReviewedOkDialog");

        final ProductReviewsActivity screen = TestHost.open(new Intent(RuntimeEnvironment.getApplication(), ProductReviewsActivity.class)
                .putExtra("product_id", "2002"));
        waitCount(screen, 1);
        // The row is built straight from the adapter with no recycled view, so the check does not
        // depend on the ListView having laid out its children.
        View row = screen.reviewsAdapter.getView(0, null, (ListView) screen.findViewById(R.id.lv_product_reviews));
        TextView comment = (TextView) row.findViewById(R.id.tv_row_product_review_text);
        assertEquals(View.VISIBLE, comment.getVisibility());
        // A comment as short as "Top" is still shown in the row.
        assertEquals("Top", comment.getText().toString());
    }
}
