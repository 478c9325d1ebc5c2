/*
 * Shows one shop's detail screen by hosting a shop fragment under a toolbar whose title is the
 * shop's name in upper case. The shop comes from saved state, from a serialized "shop" extra, or
 * from a Volley GET by id whose listeners dismiss the progress dialog and then either show the
 * fragment or toast an error. Each route that yields a shop ends in showShopFragment. The shop is
 * written back into saved state so that a recreated activity skips the network call. Leaving
 * through Back or Up reopens MainActivity when this screen is the task's root.
 */
package com.symerix.company.shops;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.symerix.BaseSymerixActivity;
import com.symerix.MainActivity;
import com.symerix.R;
import com.symerix.volley.HeaderJsonRequest;
import com.symerix.volley.VolleySingleton;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class ShopActivity extends BaseSymerixActivity {

    /**
     * Holds the dialog from the latest showProgress call; the Volley listeners dismiss it only
     * while it is still showing.
     */
    ProgressDialog progressDialog;
    ActionBar actionBar;

    /**
     * Current shop; stays null until it is restored, passed in or loaded, and both
     * showShopFragment and the map action read it.
     */
    private ShopParser shop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_shop);

        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // The shop field is only ever set from the saved state, the extras or after a successful
        // load, so this branch runs until one of those has happened.
        if (savedInstanceState != null) {
            shop = (ShopParser) savedInstanceState.getSerializable("shop");
        }
        // With neither a "shop" nor a "shop_id" extra nothing is added and the screen stays empty
        // apart from the toolbar.
        if (shop == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null && extras.containsKey("shop")) {
                shop = (ShopParser) extras.getSerializable("shop");
                showShopFragment();
            } else if (extras != null && extras.containsKey("shop_id")) {
                // The load is asynchronous, so showShopFragment runs later from setShop, once the
                // response arrives.
                loadShop(extras.getString("shop_id"));
            }
        } else {
            showShopFragment();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Skipped while a load is still pending, so an activity recreated before the response
        // falls back to the extras and fetches again.
        if (shop != null) {
            outState.putSerializable("shop", shop);
        }
    }

    private void showShopFragment() {
        // A null name leaves the toolbar title as it was; for example, a name "Centro" is shown as
        // "CENTRO" under the default locale.
        if(shop.getName() != null) {
            actionBar.setTitle(shop.getName().toUpperCase(Locale.getDefault()));
        }

        // The tag check stops a second fragment from being added after a configuration change,
        // when the fragment manager has already restored the earlier one.
        if (getSupportFragmentManager().findFragmentByTag("shop_fragment") == null) {
            ShopFragment shopFragment = ShopFragment.newInstance(shop);
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container_shop, shopFragment, "shop_fragment").commit();
        }
    }

    @Override
    public void onBackPressed() {

        // When this screen is the only one left in its task, MainActivity is started first so that
        // finishing does not close the app.
        if (isTaskRoot()) {
            startActivity(new Intent().setClass(this, MainActivity.class));
        }
        finish();
        overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem cartItem = menu.findItem(R.id.action_cart);
        // Cart and chat actions are hidden each time the menu is prepared; the map action inflated
        // in onCreateOptionsMenu stays visible.
        cartItem.setVisible(false);

        MenuItem chatItem = menu.findItem(R.id.action_chat);
        chatItem.setVisible(false);

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.map_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                if (isTaskRoot()) {
                    startActivity(new Intent().setClass(this, MainActivity.class));
                }
                finish();
                overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
                break;

            case R.id.action_map:
                // Click del mapa
                ArrayList<ShopParser> shops = new ArrayList<>();
                shops.add(shop);

                Intent shopMapIntent = new Intent().setClass(this, ShopsMapActivity.class);
                shopMapIntent.putExtra("shops", shops);
                startActivity(shopMapIntent);
                overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
                break;

            default:
                break;
        }

        // Both handled cases still pass the item on to the base class.
        return super.onOptionsItemSelected(item);
    }

    void showProgress(String message) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);
        // Cancelling the dialog, for example with Back while loading, closes the whole screen,
        // because there is no shop to show yet.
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

    void loadShop(String shopId) {
        showProgress(getString(R.string.order_loading));
        // The id is appended as a path segment exactly as received from the extras.
        String url = "https://api.shopfront.example/v1/wsshops/shop/" + shopId;
        HeaderJsonRequest jsObjRequest = new HeaderJsonRequest(this,
                Request.Method.GET, url, null, null, responseListener, errorListener);

        VolleySingleton.getInstance(this).getRequestQueue().add(jsObjRequest);
    }

    private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            try {

                // A "result" object with error true carries its message in "description";
                // otherwise the shop sits at response.shop. A missing "result" or "response"
                // object throws inside the try and ends in the unexpected-error toast.
                if (response.optJSONObject("result").optBoolean("error")) {

                    showToast(response.optJSONObject("result").optString("description"));

                } else {

                    JSONObject jsonSummary = response.optJSONObject("response").optJSONObject("shop");
                    setShop(jsonSummary);

                }
            } catch (Exception e) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Unlike a cancelled dialog, a parse failure leaves the screen open, showing only
                // the toast.
                showToast(getString(R.string.comm_unexpected_error));
            }
        }
    };

    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // A network or HTTP failure also leaves the activity open and empty apart from the
            // toast.
            showToast(getString(R.string.comm_generic_error));
        }
    };

    final void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private void setShop(JSONObject jsonShop) {
        // Replaces any earlier shop before adding the fragment; if a fragment tagged
        // "shop_fragment" already exists, only the title changes.
        shop = ShopParser.fromJson(jsonShop);
        showShopFragment();

    }
}
