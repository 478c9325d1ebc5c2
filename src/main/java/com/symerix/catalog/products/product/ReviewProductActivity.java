/*
 * Lets the user write and submit a review for the product passed in the launching intent, then
 * returns a result to the caller. onCreate wires the views and the comment character counter, then
 * binds the product from the "data" extra; binding also installs the submit button's handler.
 * Submitting requires the terms checkbox and builds a JSON body from the comment, the selected
 * attribute and the criteria editor. It then queues a request tagged "SEND_REVIEW" behind a
 * cancelable progress dialog. The response listeners close that dialog, then either show a
 * confirmation that finishes with RESULT_OK or toast the error; back and home finish with
 * RESULT_CANCELED.
 */
package com.symerix.catalog.products.product;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.symerix.BaseSymerixActivity;
import com.symerix.R;
import com.symerix.staticweb.StaticWebActivity;
import com.symerix.staticweb.StaticWebUrls;
import com.symerix.utils.analytics.AnalyticsTracker;
import com.symerix.utils.font.TypefaceCache;
import com.symerix.utils.reviews.LayoutEditableReviews;
import com.symerix.utils.reviews.ProductReviews;
import com.symerix.utils.reviews.ReviewAttribute;
import com.symerix.volley.HeaderJsonRequest;
import com.symerix.volley.VolleySingleton;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReviewProductActivity extends BaseSymerixActivity {

    /**
     * Replaced on each send; both response listeners and the send error path dismiss the current
     * one if it is showing.
     */
    ProgressDialog progressDialog;

    private NetworkImageView mReviewProductImage;
    private TextView mReviewProductTitle;
    EditText mReviewCommentInput;
    TextView mReviewCommentCharsLeft;
    private LinearLayout mReviewAttributeLayout;
    private TextView mReviewAttributeText;
    private Spinner mReviewAttributeSpinner;
    /**
     * Criterion ratings editor; supplies the criteria JSON array for the body and the mean value
     * logged to analytics.
     */
    LayoutEditableReviews mLardReviews;
    private TextView mSetReviewBtn;
    CheckBox mReviewTermsCheckBox;

    /**
     * Deserialized from the "data" intent extra; it stays null when the intent has no extras, and
     * then the submit handler is never installed.
     */
    ProductReviews reviewData;

    /**
     * Establece el layout
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_review_product);

        // Crear la toolbar
        toolbar = (Toolbar)findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle(getString(R.string.product_review_title));

        mReviewProductImage = (NetworkImageView) findViewById(R.id.img_review_product);

        mReviewProductTitle = (TextView) findViewById(R.id.tv_review_product_title);

        mReviewCommentCharsLeft = (TextView) findViewById(R.id.tv_review_comment_chars_left);
        mReviewCommentCharsLeft.setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", this), Typeface.NORMAL);
        // The counter starts at the full allowance, which must match the LengthFilter limit and
        // the subtraction in the watcher below.
        mReviewCommentCharsLeft.setText(String.valueOf(11700));

        mReviewCommentInput = (EditText) findViewById(R.id.et_review_comment);
        mReviewCommentInput.setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", this), Typeface.NORMAL);
        // Input is capped at 11700 characters, so the counter never drops below zero.
        mReviewCommentInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(11700) });

        mReviewCommentInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Recomputed after every edit: with 200 characters typed the counter reads 11500.
                mReviewCommentCharsLeft.setText(String.valueOf(11700 - mReviewCommentInput.length()));
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });

        mReviewAttributeLayout = (LinearLayout) findViewById(R.id.layout_product_review_attribute);

        mReviewAttributeText = (TextView) findViewById(R.id.tv_product_review_attribute);

        mReviewAttributeSpinner = (Spinner) findViewById(R.id.spinner_product_review_attribute);

        mLardReviews = (LayoutEditableReviews) findViewById(R.id.layout_product_editable_reviews);

        mSetReviewBtn = (TextView) findViewById(R.id.tv_set_product_review);
        mSetReviewBtn.setTypeface(TypefaceCache.getTypeface("helvetica_neue_bold.otf", this), Typeface.NORMAL);

        mReviewTermsCheckBox = (CheckBox) findViewById(R.id.cb_product_review_terms);

        TextView mReviewTermsText = (TextView) findViewById(R.id.tv_product_review_terms);
        // Opens the review terms in StaticWebActivity, passing the page URL and a title, with the
        // horizontal fade transition.
        mReviewTermsText.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    Intent intent = new Intent().setClass(ReviewProductActivity.this, StaticWebActivity.class);
                                                    Bundle bundle = new Bundle();
                                                    bundle.putString("url", StaticWebUrls.getPageUrl(9));
                                                    bundle.putString("title", getString(R.string.customer_reviews_terms_title));
                                                    intent.putExtras(bundle);
                                                    startActivity(intent);
                                                    overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
                                                }
                                            }
        );

        /*
         * Get the review data; the intent extras are kept when the activity is recreated
         */
        // Extract data from the intent
        Bundle bundle = getIntent().getExtras();

        // Product data is bound whenever the intent carries extras. When launched without
        // extras, reviewData stays unset and nothing is bound.
        if (bundle != null) {
            // Extras must hold a ProductReviews under "data", because bindProductData dereferences
            // it without a null check.
            reviewData = (ProductReviews) bundle.getSerializable("data");
            bindProductData();
        }

        // AnalyticsTracker
        try {
            // The catch also absorbs the NullPointerException thrown when reviewData was never
            // set.
            AnalyticsTracker.getInstance(this).logReviewNavigation(reviewData.getProduct().getId());
        } catch (Exception ignored) { }

    }

    /**
     * Back always reports RESULT_CANCELED with an empty intent and plays the reverse transition.
     */
    @Override
    public void onBackPressed() {
        // Devolver el resultado
        Intent intent = new Intent();
        setResult(Activity.RESULT_CANCELED, intent);
        // Cerrar activity
        this.finish();
        overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // findItem returns null for ids absent from the menu, so both items must be present or
        // this throws.
        MenuItem cart = menu.findItem(R.id.action_cart);
        cart.setVisible(false);
        MenuItem chat = menu.findItem(R.id.action_chat);
        chat.setVisible(false);
        return true;
    }

    /**
     * Infla el menu en la toolbar
     *
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true displays the menu; this class adds no items of its own.
        super.onCreateOptionsMenu(menu);
        return true;
    }

    /**
     * Eventos de clic en la toolbar
     *
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean requested = true;

        switch (item.getItemId()) {

            // Home mirrors onBackPressed: cancelled result, finish and reverse transition, and the
            // event is reported as handled.
            case android.R.id.home:

                // Devolver el resultado
                Intent intent = new Intent();
                setResult(Activity.RESULT_CANCELED, intent);
                // Cerrar activity
                this.finish();
                overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
                break;

            default:
                // Other items go to the superclass, and its return value is passed through.
                requested = super.onOptionsItemSelected(item);
                break;
        }

        return requested;
    }

    /**
     * Fills the header from reviewData, sets up the attribute spinner, loads the criteria editor
     * and installs the submit handler; reviewData must be non-null.
     */
    private void bindProductData() {

        mReviewProductImage.setImageUrl(reviewData.getProduct().getImage(), VolleySingleton.getInstance(this).getImageLoader());
        mReviewProductImage.setDefaultImageResId(R.drawable.loading_img);
        mReviewProductImage.setErrorImageResId(R.drawable.loading_img_error);
        mReviewProductTitle.setTypeface(TypefaceCache.getTypeface("opensans_regular.ttf", this), Typeface.NORMAL);
        mReviewProductTitle.setText(reviewData.getProduct().getManufacturerName() + " " + reviewData.getProduct().getName());

        ArrayList<ReviewAttribute> attributes = reviewData.getAttributes();

        // The attribute row and spinner are set up only when there is at least one attribute;
        // otherwise the spinner gets no adapter.
        if (attributes != null && attributes.size() > 0) {
            mReviewAttributeLayout.setVisibility(View.VISIBLE);
            String text = reviewData.getAttributes().get(0).getOptionName();
            // The label comes from the first attribute alone. The row is hidden when that name is
            // empty or the literal text "null", yet the spinner still gets its adapter below.
            if (text == null || text.matches("") || text.matches("null")) {
                mReviewAttributeLayout.setVisibility(View.GONE);
            } else {
                mReviewAttributeText.setText(text + ":");
            }

            // Only the collapsed row gets the medium font; drop-down rows are built from
            // spinnerrow_drop_black without this override.
            ArrayAdapter<ReviewAttribute> adapter = new ArrayAdapter<ReviewAttribute>(this, R.layout.spinnerrow_pink, R.id.tv_spinner, reviewData.getAttributes()) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    ((TextView)view).setTypeface(TypefaceCache.getTypeface("helvetica_neue_medium.otf", ReviewProductActivity.this), Typeface.NORMAL);
                    return view;
                }
            };
            adapter.setDropDownViewResource(R.layout.spinnerrow_drop_black);
            mReviewAttributeSpinner.setAdapter(adapter);
            // A single option leaves nothing to choose, so the spinner is disabled and given a
            // white background, looking and acting like a fixed value.
            if (reviewData.getAttributes().size() == 1) {
                mReviewAttributeSpinner.setBackgroundResource(R.color.White);
                mReviewAttributeSpinner.setClickable(false);
                mReviewAttributeSpinner.setEnabled(false);
            }
        }

        TextView commentTitle = (TextView) findViewById(R.id.tv_review_comment_title);
        commentTitle.setTypeface(TypefaceCache.getTypeface("opensans_semibold.ttf", this), Typeface.NORMAL);

        mLardReviews.setCriteria(reviewData.getCriteria());

        mSetReviewBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Validaci√≥n de los terminos y condiciones de las reviews
                if (!mReviewTermsCheckBox.isChecked()) {

                    // Mostrar el mensaje de error
                    Toast.makeText(ReviewProductActivity.this, getString(R.string.customer_reviews_error_terms), Toast.LENGTH_SHORT).show();

                    // Mostrar el enlace a los terminos y condiciones
                    ScrollView scroll = (ScrollView)findViewById(R.id.scroll_review_product);
                    // Scrolls to the bottom edge of the content; ScrollView clamps the offset to
                    // its maximum, so this lands at the very end of the form.
                    scroll.scrollTo(0, scroll.getChildAt(0).getBottom());


                } else {

                    sendReview();

                }
            }
        });

    }

    /**
     * Each call creates a new dialog and overwrites the field. Cancelling it with back aborts the
     * tagged request, so neither response listener runs.
     */
    void showProgress(String text) {
        progressDialog = new ProgressDialog(ReviewProductActivity.this);
        progressDialog.setMessage(text);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                VolleySingleton.getInstance(ReviewProductActivity.this).getRequestQueue().cancelAll("SEND_REVIEW");
            }
        });
        progressDialog.show();
    }

    /**
     * Cancels any earlier "SEND_REVIEW" request first, so repeated taps leave only one in flight.
     */
    void sendReview() {

        // Cancelar las request que se hayan hecho
        VolleySingleton.getInstance(ReviewProductActivity.this).getRequestQueue().cancelAll("SEND_REVIEW");

        // Mostrar progress
        showProgress(getString(R.string.product_sending_review));

        // Esconder el teclado
        final InputMethodManager imm = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mReviewCommentInput.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(mReviewCommentInput.getWindowToken(), 0);

        // Construir el JSON a enviar
        JSONObject body = new JSONObject();
        try {

            // Get input data
            String comment = mReviewCommentInput.getText().toString();
            // getSelectedItem returns null when the spinner has no items; the exception that
            // follows is handled by the catch below, which sends nothing.
            ReviewAttribute attSelected = (ReviewAttribute)mReviewAttributeSpinner.getSelectedItem();
            JSONArray review = mLardReviews.toJson();

            // Fill the tree
            body.put("comment", comment);
            body.put("attribute_id", attSelected.getAttributeId());
            body.put("criteria", review);

        } catch (Exception e) {
            // Any failure while reading the inputs or building the body shows a generic error,
            // closes the progress dialog and skips the request.
            showToast(getString(R.string.comm_generic_error));
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            return;
        }

        // Hacer el request
        HeaderJsonRequest request = new HeaderJsonRequest(this, 1, "https://api.store.example/v1/wsreviews/addreview", null, body, successListener, errorListener);
        request.setTag("SEND_REVIEW");
        VolleySingleton.getInstance(this).getRequestQueue().add(request);
    }

    /**
     * Listener para los eventos de la respuesta del servicio
     */
    private final Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
        // The progress dialog is closed before parsing, so it goes away on every outcome. A true
        // result.error means the server rejected the review, and result.description explains why.
        @Override
        public void onResponse(JSONObject jsonObject) {

            // Quitar progress
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // Procesar la respuesta
            try {

                // Parsing the json
                boolean processingOK = !jsonObject.optJSONObject("result").optBoolean("error");
                // Si se proceso
                if (processingOK) {

                    // Hacer el analytics tracker
                    try {
                        // Analytics gets the product id, the criteria mean and a success flag; its
                        // failures are ignored so they cannot block the confirmation.
                        AnalyticsTracker.getInstance(ReviewProductActivity.this).logSendReview(reviewData.getProduct().getId(), mLardReviews.getMeanValue(), true);
                    } catch (Exception e) {

                    }

                    // Mostrar dialog
                    FragmentManager fm = getSupportFragmentManager();
                    ReviewedOkDialog dialog = new ReviewedOkDialog();
                    // The confirmation cannot be dismissed with back, so the user must press
                    // accept, and only that sets RESULT_OK and finishes.
                    dialog.setCancelable(false);
                    dialog.setOnAcceptListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Create intent to deliver some kind of result data
                            Intent result = new Intent();
                            setResult(Activity.RESULT_OK, result);
                            // Cerrar este activity
                            finish();
                            // Animate
                            overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
                        }
                    });

                    // Mostrar el dialog en el stack de fragments
                    dialog.show(fm, "fragment_ProductReviewedOkDialog");

                }
                // En caso de error...
                else {

                    // A rejected review keeps the activity open with its inputs, so the user can
                    // change them and send again.
                    showToast(jsonObject.optJSONObject("result").optString("description"));

                    // Hacer el analytics tracker
                    try {
                        AnalyticsTracker.getInstance(ReviewProductActivity.this).logSendReview(reviewData.getProduct().getId(), mLardReviews.getMeanValue(), false);
                    } catch (Exception e) {

                    }

                }
            } catch (Exception e) {
                // Reached when the response lacks a result object or anything above throws.
                showToast(getString(R.string.comm_unexpected_error));
            }

        }
    };

    /**
     * Network or HTTP failures close the progress dialog and show a generic message; the form
     * stays filled for another try.
     */
    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {

            // Quitar progress
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // Mostrar error
            showToast(getString(R.string.comm_generic_error));
        }
    };

    /**
     * Mostrar un mensaje toast con la string indicada
     */
    final void showToast(String text) {

        // Server descriptions and local error strings alike use LENGTH_LONG.
        Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
        toast.show();
    }

}
