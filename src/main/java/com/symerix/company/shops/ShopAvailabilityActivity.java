/*
 * Checks whether one product is in stock at a given shop and lists its availability at the other
 * shops. On first creation it opens SearchActivity in shop mode for a result. The returned product
 * is shown with its name and image and then sent in a Volley GET, whose array response is split
 * into the chosen shop's status at the top and an adapter of the remaining shops. The shop is read
 * from the "shop" extra, and its name and id are used directly. A cancelled search, a cancelled
 * dialog, a server error and a network failure all end by finishing the screen.
 */
package com.symerix.company.shops;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.symerix.BaseSymerixActivity;
import com.symerix.R;
import com.symerix.catalog.products.Product;
import com.symerix.catalog.search.SearchActivity;
import com.symerix.volley.HeaderJsonRequest;
import com.symerix.volley.VolleySingleton;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

// Pedimos producto y comprobamos su disponibilidad en las tiendas
public class ShopAvailabilityActivity extends BaseSymerixActivity {

    /**
     * Set by each showProgress call and dismissed by both Volley listeners only while it is still
     * showing.
     */
    ProgressDialog progressDialog;

    /**
     * Product picked in the search; it is saved across recreation so that availability is
     * requested again without reopening the search.
     */
    private Product product;
    /**
     * Shop whose own availability fills the header; every other shop in the response goes into the
     * list.
     */
    private ShopParser shop;

    private ListView shopsListView;

    private TextView productNameView;
    private TextView availabilityView;
    private ImageView availabilityIcon;

    private NetworkImageView productImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_shop_availability);

        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle(getString(R.string.shops_title));

        // A freshly created instance always has a null shop here, so the extra is read on every
        // creation, including recreation.
        if (shop == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null && extras.containsKey("shop")) {
                shop = (ShopParser) extras.getSerializable("shop");
            }
        }

        // A null name leaves no subtitle; otherwise the name is shown in upper case under the
        // default locale.
        if (shop.getName() != null) {
            actionBar.setSubtitle(shop.getName().toUpperCase(Locale.getDefault()));
        }

        productNameView = (TextView) findViewById(R.id.tv_shop_av_product_name);
        availabilityView = (TextView) findViewById(R.id.tv_shop_av_product_availability);
        availabilityIcon = (ImageView) findViewById(R.id.img_shop_av_product_availability);

        productImageView = (NetworkImageView) findViewById(R.id.img_shop_av_product_image);

        shopsListView = (ListView) findViewById(R.id.lv_shop_av);

        // On first creation the search opens straight away. This screen only fills in after a
        // product comes back from it.
        if (savedInstanceState == null) {
            // On first creation the search opens at once, and the views stay at their layout
            // defaults until it returns.
            startSearch();
        } else {
            // On recreation the search is not reopened; if it had not returned yet, product is
            // null and the pending result delivered to onActivityResult fills the screen.
            product = (Product) savedInstanceState.getSerializable("product");
            if (product != null) {
                showProduct();
                // Availability is requested anew rather than restored from the earlier response.
                checkAvailability();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written even when null, in which case recreation waits for the search result.
        outState.putSerializable("product", product);
    }

    @Override
    public void onBackPressed() {

        finish();
        overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {

            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    void startSearch() {
        Intent i = new Intent(this, SearchActivity.class);
        i.putExtra("SHOP_MODE", true);
        // Request code 1 is the only one onActivityResult accepts; any other code finishes this
        // screen.
        startActivityForResult(i, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 1) {
            // Backing out of the search, or any result other than RESULT_OK, closes this screen
            // because it has nothing to show without a product.
            if (resultCode == Activity.RESULT_OK) {
                product = (Product) data.getSerializableExtra("product");
                // An OK result without a "product" extra leaves the screen open and empty.
                if (product != null) {

                    showProduct();
                    checkAvailability();
                }
            } else {
                finish();
                overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
            }
        } else {
            finish();
            overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
        }
    }

    void showProduct() {
        productNameView.setText(product.getName());

        // The image loads through the shared Volley image loader, with placeholder and error
        // drawables set right after the URL.
        productImageView.setImageUrl(product.getImage(), VolleySingleton.getInstance(this).getImageLoader());
        productImageView.setDefaultImageResId(R.drawable.loading_img);
        productImageView.setErrorImageResId(R.drawable.loading_img_error);
    }

    void showProgress(String message) {
        // Cancelling the dialog abandons the check and closes the screen.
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

    void checkAvailability() {
        showProgress(getString(R.string.shops_checking_availability));
        // The product id is sent as the product_id query parameter.
        String url = "https://api.shopfront.example/v1/wsproduct/shop-availability?product_id=" + product.getId();
        HeaderJsonRequest jsObjRequest = new HeaderJsonRequest(this,
                Request.Method.GET, url, null, null, responseListener, errorListener);

        VolleySingleton.getInstance(this).getRequestQueue().add(jsObjRequest);
    }

    private final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            try {

                // Server-reported errors, unlike on the shop detail screen, finish the screen
                // after the toast.
                if (response.optJSONObject("result").optBoolean("error")) {

                    showErrorAndExit(response.optJSONObject("result").optString("description"));

                } else {

                    // A missing "response" array gives null, and the loop in showAvailability then
                    // throws; the catch below turns that into the unexpected-error exit.
                    JSONArray shops = response.optJSONArray("response");

                    showAvailability(shops);

                }
            } catch (Exception e) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                showErrorAndExit(getString(R.string.comm_unexpected_error));
            }
        }
    };

    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            showErrorAndExit(getString(R.string.comm_generic_error));
        }
    };

    /**
     * Shared by every failure path; the toast is shown before finish so that it stays visible
     * after the screen closes.
     */
    final void showErrorAndExit(String message) {
        // Info toast
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();

        finish();
        overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
    }

    private void showAvailability(JSONArray shops) {
        ArrayList<Shop> otherShops = new ArrayList<>();


        // For example, with entries [A available, B not available, C available] and chosen shop B,
        // the header reads "not available" and the list holds A and C. If several entries share
        // the chosen id, the last one decides the header.
        for (int i = 0; i < shops.length(); i++) {
            Shop currentShop = Shop.fromJson(shops.optJSONObject(i));
            // Shops are matched by id with equals. If no entry matches, the header text and icon
            // keep their layout defaults.
            if (shop.getId().equals(currentShop.getId())) {
                if (currentShop.isAvailable()) {
                    availabilityView.setText(getString(R.string.shops_product_available));
                    availabilityIcon.setImageResource(R.drawable.check_grande_tiendas);
                } else {
                    availabilityView.setText(getString(R.string.shops_product_not_available));
                    availabilityIcon.setImageResource(R.drawable.no_disponible_tiendas_grande);
                }
            } else {
                otherShops.add(currentShop);
            }
        }

        // A new adapter replaces the list on every response; an empty array gives an empty list
        // and leaves the header untouched.
        ShopAvailabilityAdapter adapter = new ShopAvailabilityAdapter(this, 0, otherShops);

        shopsListView.setAdapter(adapter);
    }
}
