/*
 * Lists shops for the country, region or coordinates given in the extras by hosting a list
 * fragment, and acts as that fragment's selection listener. Selecting a shop logs an analytics
 * view and opens ShopActivity with the serialized shop. The map action hands the fragment's
 * current shops to ShopsMapActivity.
 */
package com.symerix.company.shops;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.symerix.BaseSymerixActivity;
import com.symerix.R;
import com.symerix.utils.analytics.AnalyticsTracker;

import java.util.ArrayList;

/**
 * Receives shop taps from ShopListFragment through OnShopSelectedListener.
 */
public class ShopListActivity extends BaseSymerixActivity implements OnShopSelectedListener {

    /**
     * Points at either the restored or the newly added fragment, and the map action reads its
     * shops.
     */
    private ShopListFragment shopsFragment;

    /**
     * Each filter stays null when its extra is missing and is passed to the fragment as null.
     */
    private String country;
    private String region;
    private String coordinates;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_shop_list);

        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle(getString(R.string.shops_title));

        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("country")) {
            country = extras.getString("country");
        }

        if (extras != null && extras.containsKey("region")) {
            region = extras.getString("region");
        }

        if (extras != null && extras.containsKey("coordinates")) {
            coordinates = extras.getString("coordinates");
        }

        // Looking up by tag reuses the fragment restored after a configuration change instead of
        // adding a duplicate, and keeps this field pointing at the fragment actually on screen.
        shopsFragment = (ShopListFragment) getSupportFragmentManager().findFragmentByTag("shops_fragment");
        if (shopsFragment == null) {
            shopsFragment = ShopListFragment.newInstance(country, region, coordinates);

            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container_shop_list, shopsFragment, "shops_fragment").commit();
        }
    }

    @Override
    public void onBackPressed() {

        finish();
        overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem cartItem = menu.findItem(R.id.action_cart);
        // Cart and chat actions are hidden on this screen, leaving the map action from map_menu.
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

            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
                break;

            case R.id.action_map:
                // Click del mapa
                ArrayList<ShopParser> shops = shopsFragment.getShops();
                // A null list means there is nothing to map, so the tap does nothing.
                if (shops != null) {
                    Intent shopMapIntent = new Intent().setClass(this, ShopsMapActivity.class);
                    shopMapIntent.putExtra("shops", shops);
                    startActivity(shopMapIntent);
                    overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
                }
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onShopSelected(ShopParser shop) {
        // Analytics
        try {
            // Analytics failures are swallowed so that they never stop the shop from opening.
            AnalyticsTracker.getInstance(this).logShopView(shop, "DistancesList");
        } catch (Exception ignored) {
        }

        Intent shopIntent = new Intent().setClass(this, ShopActivity.class);
        // Passing the whole shop lets ShopActivity show it straight away instead of loading it by
        // id.
        shopIntent.putExtra("shop", shop);
        startActivity(shopIntent);
        overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
    }
}
