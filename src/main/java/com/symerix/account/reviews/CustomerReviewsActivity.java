/*
 * Shows a customer's reviews in two tabs, pending and published, each backed by a ListView that is
 * created once in onCreate and reused across reloads. loadReviews fetches the first batch of both
 * lists in one GET. Its response listener stores the page counts and totals, fills both lists, and
 * rebuilds the ViewPager and tab strip. The scroll listeners fetch later pages: they advance
 * publishedPage or pendingPage and call loadMorePublished or loadMorePending, which append to the
 * same backing lists. Tapping a pending row opens ReviewProductActivity, and a RESULT_OK back from
 * it reloads everything.
 */
package com.symerix.account.reviews;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.symerix.BaseSymerixActivity;
import com.symerix.R;
import com.symerix.catalog.products.Product;
import com.symerix.catalog.products.product.ProductReviewAdapter;
import com.symerix.catalog.products.product.ReviewProductActivity;
import com.symerix.catalog.products.product.ReviewSummary;
import com.symerix.utils.reviews.ProductReviews;
import com.symerix.utils.tabs.CustomViewPager;
import com.symerix.utils.tabs.SlidingTabLayout;
import com.symerix.utils.tabs.TabColorizer;
import com.symerix.volley.HeaderJsonRequest;
import com.symerix.volley.VolleySingleton;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomerReviewsActivity extends BaseSymerixActivity {
    /**
     * Pages counted as shown so far. Each full load resets it to 0, PublishedReviewsScrollListener
     * raises it, and loadMorePublished asks for publishedPage + 1.
     */
    int publishedPage = 0;
    /**
     * Set from the initial response; the scroll listener stops requesting once publishedPage
     * reaches this value.
     */
    int publishedPages;
    /**
     * Used only for the tab title count; later pages never update it.
     */
    int publishedTotal;
    /**
     * Backing list shared with publishedAdapter; appendPublishedReviews adds to it in place, so it
     * must stay the instance the adapter was built with.
     */
    ArrayList<ReviewSummary> publishedReviews;
    ProductReviewAdapter publishedAdapter;
    /**
     * Loading row attached as the list footer; visible only while a page request is in flight.
     */
    View publishedFooter;
    /**
     * Holds only the most recent dialog from showProgress; every dismiss call acts on whichever
     * dialog this field refers to.
     */
    ProgressDialog progressDialog;
    private ListView publishedList;

    /**
     * Same paging scheme as the published fields, driven by PendingReviewsScrollListener and
     * loadMorePending.
     */
    int pendingPage = 0;
    int pendingPages;
    int pendingTotal;
    ArrayList<ProductReviews> pendingReviews;
    private ReviewsAdapter pendingAdapter;
    private ListView pendingList;
    View pendingFooter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_customer_reviews);

        //Cargo el toolbar
        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        // Añado el botón a la actionbar para volver
        ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setHomeButtonEnabled(true);
        actionbar.setTitle(getString(R.string.customer_reviews_title));

        // Added to show loading animation
        LayoutInflater layoutInflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Two separate footer views are needed because a single View can have only one parent
        // list.
        publishedFooter = layoutInflater.inflate(R.layout.footer_list_loading, null, false);
        pendingFooter = layoutInflater.inflate(R.layout.footer_list_loading, null, false);

        // The lists are built in code rather than taken from the layout, so ReviewsPagerAdapter
        // can place them into pager pages. They outlive every reload, which is why footers are
        // added only when none is present.
        publishedList = new ListView(this);
        publishedList.setDividerHeight(0);
        publishedList.setDivider(null);

        pendingList = new ListView(this);

        // Cargo el listado
        loadReviews();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Finishes with the reverse horizontal fade instead of calling super; Up and cancelling
        // the loading dialog use the same animation pair.
        finish();
        overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Ocultamos el modo carrito y el modo chat
        menu.findItem(R.id.action_cart).setVisible(false);
        menu.findItem(R.id.action_chat).setVisible(false);

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up behaves like back; the event is still passed to the superclass afterwards.
                finish();
                overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Replaces any list and adapter from an earlier load with fresh ones, and attaches a new
     * scroll listener, which starts its own paging state from scratch.
     */
    void loadPublishedReviews(JSONArray response) {
        publishedReviews = new ArrayList<>();
        for (int i = 0; i < response.length(); i++) {
            ReviewSummary review = ReviewSummary.fromJson(response.optJSONObject(i));
            publishedReviews.add(review);
        }

        // The first review starts marked as recommended, so a non-empty list always begins with
        // exactly one marked row.
        if (publishedReviews.size() > 0)
            publishedReviews.get(0).setRecommended(true);

        publishedAdapter = new ProductReviewAdapter(this, 0, publishedReviews);

        // The footer survives reloads on the reused ListView, so adding it again would duplicate
        // it. It starts hidden until loadMorePublished shows it.
        if (publishedList.getFooterViewsCount() == 0) {
            publishedList.addFooterView(publishedFooter);
            publishedFooter.setVisibility(View.GONE);
        }
        publishedList.setAdapter(publishedAdapter);
        publishedList.setOnScrollListener(new PublishedReviewsScrollListener(this));

        // Añado el listener para seleccionar el item
        publishedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The loading footer has no review behind it
                if (i >= publishedReviews.size()) {
                    return;
                }
                // Single choice: the tapped row becomes recommended and every other row is
                // cleared. For example, tapping position 2 of 4 leaves only index 2 true.
                for (int j = 0; j < publishedReviews.size(); j++) {
                    if (i == j) {
                        publishedReviews.get(j).setRecommended(true);
                    } else {
                        publishedReviews.get(j).setRecommended(false);
                    }
                }

                publishedAdapter.notifyDataSetChanged();
            }
        });
    }

    void loadPendingReviews(JSONArray response) {
        pendingReviews = new ArrayList<>();
        for (int i = 0; i < response.length(); i++) {
            // Each element is parsed twice from the same JSONObject, first as a Product and then,
            // together with that product, as the ProductReviews item.
            ProductReviews items = ProductReviews.fromJson(Product.fromJson(response.optJSONObject(i)), response.optJSONObject(i));
            pendingReviews.add(items);
        }

        pendingAdapter = new ReviewsAdapter(this, 0, pendingReviews);

        if (pendingList.getFooterViewsCount() == 0) {
            pendingList.addFooterView(pendingFooter);
            pendingFooter.setVisibility(View.GONE);
        }
        pendingList.setAdapter(pendingAdapter);
        pendingList.setOnScrollListener(new PendingReviewsScrollListener(this));

        // Añado el listener para seleccionar el item
        pendingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The loading footer has no review behind it
                if (i >= pendingReviews.size()) {
                    return;
                }
                Intent intent = new Intent(CustomerReviewsActivity.this, ReviewProductActivity.class);
                intent.putExtra("data", (Serializable) pendingReviews.get(i));
                // Request code 1 links the review screen's result back to onActivityResult.
                startActivityForResult(intent, 1);
                overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK from the review screen triggers a full reload, which returns both lists
        // to their first batch and their page counters to 0.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                loadReviews();
            }
        }
    }

    /**
     * Each call creates a new dialog. Cancelling it with back finishes the whole activity rather
     * than leaving the screen without data.
     */
    void showProgress(String message) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
                overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
            }
        });

        progressDialog.show();
    }

    /**
     * One GET returns the first batch of both lists together with their page counts and totals;
     * initialResponseListener handles the reply.
     */
    void loadReviews() {
        showProgress(getString(R.string.customer_reviews_loading));

        String url = "https://api.store.example/v1/wsreviews/reviews";
        HeaderJsonRequest request;
        request = new HeaderJsonRequest(this, Request.Method.GET, url, null, null,
                initialResponseListener, initialErrorListener);
        VolleySingleton.getInstance(this).getRequestQueue().add(request);
    }

    /**
     * Expects an envelope with result.error, result.description and a response object. When
     * result.error is true, the description is shown as a toast. If result or response is missing,
     * optJSONObject returns null and the following call throws; the catch turns that into the
     * unexpected-error toast.
     */
    private final Response.Listener<JSONObject> initialResponseListener = new Response.Listener<JSONObject>() {

        @Override
        public void onResponse(JSONObject response) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            try {
                if (response.optJSONObject("result").optBoolean("error")) {
                    showToast(response.optJSONObject("result").optString("description"));
                } else {
                    response = response.optJSONObject("response");

                    // Counters return to 0 before the lists are rebuilt. The new scroll listeners
                    // raise them to 1 on the first scroll callback that sees items.
                    publishedPage = 0;
                    publishedPages = response.optInt("published_reviews_pages");
                    publishedTotal = response.optInt("published_reviews_count");

                    pendingPage = 0;
                    pendingPages = response.optInt("pending_reviews_pages");
                    pendingTotal = response.optInt("pending_reviews_count");

                    // Cargo el listado
                    JSONArray published_reviews = response.optJSONArray("published_reviews");
                    JSONArray pending_reviews = response.optJSONArray("pending_reviews");
                    showReviews(published_reviews, pending_reviews);
                }
            } catch (Exception ex) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                showToast(getString(R.string.comm_unexpected_error));
            }
        }
    };

    /**
     * Network or HTTP failures of the initial request leave the tabs unbuilt and only show a
     * toast.
     */
    private final Response.ErrorListener initialErrorListener = new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            showToast(getString(R.string.comm_generic_error));
        }
    };

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private void showReviews(JSONArray published_reviews, JSONArray pending_reviews) {
        // Both lists must be filled before the pager adapter is built, because ReviewsPagerAdapter
        // reads each list's adapter count to choose between the list and an empty message.
        loadPublishedReviews(published_reviews);
        loadPendingReviews(pending_reviews);

        ReviewsPagerAdapter pagerAdapter
                = new ReviewsPagerAdapter(CustomerReviewsActivity.this, publishedList, publishedTotal, pendingList, pendingTotal);
        CustomViewPager viewPager = (CustomViewPager) findViewById(R.id.customer_reviews_viewpager);
        viewPager.setAdapter(pagerAdapter);
        // With only two pages, a limit of 10 keeps both pages attached while swiping.
        viewPager.setOffscreenPageLimit(10);

        SlidingTabLayout slidingTabLayout = (SlidingTabLayout) findViewById(R.id.customer_reviews_sliding_tabs);
        slidingTabLayout.setDistributeEvenly(true);
        slidingTabLayout.setSelectedTextColor(getResources().getColor(R.color.Pink1));
        // Every tab uses the same indicator colour, whatever its position.
        slidingTabLayout.setCustomTabColorizer(new TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return getResources().getColor(R.color.Pink5);
            }
        });
        slidingTabLayout.setViewPager(viewPager);

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Requests page publishedPage + 1. With publishedPages 3, the listener raises the counter to 1
     * after the first batch and the request asks for page 2. After that batch it raises the
     * counter to 2 and asks for page 3. At 3 it stops.
     */
    void loadMorePublished() {
        publishedFooter.setVisibility(View.VISIBLE);

        String url = "https://api.store.example/v1/wsreviews/published_reviews?page=" + String.valueOf(publishedPage + 1);
        HeaderJsonRequest request;
        request = new HeaderJsonRequest(this, com.android.volley.Request.Method.GET, url, null, null,
                publishedPageListener, publishedPageErrorListener);
        VolleySingleton.getInstance(this).getRequestQueue().add(request);
    }

    /**
     * Reads the same envelope as the initial response but only its published_reviews array. The
     * footer is hidden first, so it disappears on every outcome, including a thrown exception.
     */
    private final Response.Listener<JSONObject> publishedPageListener = new Response.Listener<JSONObject>() {

        @Override
        public void onResponse(JSONObject response) {
            publishedFooter.setVisibility(View.GONE);

            try {
                if (response.optJSONObject("result").optBoolean("error")) {
                    showToast(response.optJSONObject("result").optString("description"));
                } else {
                    JSONArray publishedReviews = response.optJSONObject("response").optJSONArray("published_reviews");
                    appendPublishedReviews(publishedReviews);
                }
            } catch (Exception ex) {
                showToast(getString(R.string.comm_unexpected_error));
            }
        }
    };

    /**
     * A failed page request only hides the footer and shows no toast.
     */
    private final Response.ErrorListener publishedPageErrorListener = new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {
            publishedFooter.setVisibility(View.GONE);
        }
    };

    /**
     * Adds to the list the adapter already holds, so existing rows keep their positions and their
     * recommended marks. An empty array adds nothing.
     */
    private void appendPublishedReviews(JSONArray jsonProducts) {
        for (int i = 0; i < jsonProducts.length(); i++) {
            ReviewSummary review = ReviewSummary.fromJson(jsonProducts.optJSONObject(i));
            publishedReviews.add(review);
        }

        publishedAdapter.notifyDataSetChanged();
    }

    /**
     * Mirror of loadMorePublished for the pending tab, using pendingPage and pendingPages.
     */
    void loadMorePending() {
        pendingFooter.setVisibility(View.VISIBLE);

        String url = "https://api.store.example/v1/wsreviews/pending_reviews?page=" + String.valueOf(pendingPage + 1);
        HeaderJsonRequest request;
        request = new HeaderJsonRequest(this, com.android.volley.Request.Method.GET, url, null, null,
                pendingPageListener, pendingPageErrorListener);
        VolleySingleton.getInstance(this).getRequestQueue().add(request);
    }

    /**
     * Same envelope handling as publishedPageListener, reading pending_reviews instead.
     */
    private final Response.Listener<JSONObject> pendingPageListener = new Response.Listener<JSONObject>() {

        @Override
        public void onResponse(JSONObject response) {
            pendingFooter.setVisibility(View.GONE);

            try {
                if (response.optJSONObject("result").optBoolean("error")) {
                    showToast(response.optJSONObject("result").optString("description"));
                } else {
                    JSONArray pendingReviews = response.optJSONObject("response").optJSONArray("pending_reviews");
                    appendPendingReviews(pendingReviews);
                }
            } catch (Exception ex) {
                showToast(getString(R.string.comm_unexpected_error));
            }
        }
    };

    private final Response.ErrorListener pendingPageErrorListener = new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {
            pendingFooter.setVisibility(View.GONE);
        }
    };

    /**
     * Same two-step parse as loadPendingReviews, but it appends to the existing list instead of
     * replacing it.
     */
    final void appendPendingReviews(JSONArray jsonReviews) {
        for (int i = 0; i < jsonReviews.length(); i++) {
            ProductReviews items = ProductReviews.fromJson(Product.fromJson(jsonReviews.optJSONObject(i)), jsonReviews.optJSONObject(i));
            pendingReviews.add(items);
        }

        pendingAdapter.notifyDataSetChanged();
    }
}
