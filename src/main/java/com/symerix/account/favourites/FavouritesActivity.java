package com.symerix.account.favourites;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.android.volley.ab;
import com.android.volley.v;
import com.android.volley.w;
import com.symerix.BaseSymerixActivity;
import com.symerix.R;
import com.symerix.catalog.products.ProductListFragment;
import com.symerix.prefs.AppPreferences;
import com.symerix.volley.HeaderJsonRequest;
import com.symerix.volley.VolleySingleton;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the customer's favourite products in a ProductListFragment that switches between grid and
 * list.
 */
public class FavouritesActivity extends BaseSymerixActivity {

    boolean listMode = false;
    AppPreferences listPreferences;
    ProgressBar loadingBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_favourites);

        listPreferences = new AppPreferences(this);

        toolbar = (Toolbar) findViewById(R.id.app_bar);
        a(toolbar);
        ActionBar actionBar = g();
        actionBar.b(true);
        actionBar.a(true);

        actionBar.a(getString(R.string.favourites_title));

        loadingBar = (ProgressBar) findViewById(R.id.pb_favourites_loading);
        loadingBar.setVisibility(View.GONE);

        // listMode true means grid: it mirrors isViewProductsAsGrid and selects showGrid below.
        listMode = listPreferences.isViewProductsAsGrid();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Fetched on every resume, and each successful response replaces the fragment.
        loadFavourites();
    }

    @Override
    public void onBackPressed() {

        finish();
        overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);

    } // onBackPressed

    /* MENU */

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        menu.findItem(R.id.action_cart).setVisible(false);
        menu.findItem(R.id.action_chat).setVisible(false);

        MenuItem item = menu.findItem(R.id.action_list_type);
        // Must use the same icon and title pair per mode as the toggle in onOptionsItemSelected.
        if (listMode) {
            item.setIcon(R.drawable.fav_listado);
            item.setTitle(getString(R.string.favourites_list_menu));
        }
        else {
            item.setIcon(R.drawable.fav_cuadricula);
            item.setTitle(getString(R.string.favourites_cuad_menu));
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.list_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
                return true;

            case R.id.action_list_type:

                // The preference is saved before the fragment lookup, so the choice persists even
                // when no list fragment exists yet.
                listMode = !listMode;

                listPreferences.setViewProductsAsGrid(listMode);

                ProductListFragment listFragment;
                // Any failure looking up or casting the container's fragment counts as no
                // fragment, and the menu item is then left unchanged.
                try {
                    listFragment = (ProductListFragment) f().a(R.id.fragment_container_favourites);
                } catch (Exception e) {
                    listFragment = null;
                }
                if (listFragment != null) {
                    if (listMode) {
                        listFragment.showGrid();
                        item.setIcon(R.drawable.fav_listado);
                        item.setTitle(getString(R.string.favourites_list_menu));
                    }
                    else {
                        listFragment.showList();
                        item.setIcon(R.drawable.fav_cuadricula);
                        item.setTitle(getString(R.string.favourites_cuad_menu));
                    }
                }

                return true;

            default:
                return super.onOptionsItemSelected(item);

        } // switch

    } // onOptionsItemSelected

    private void loadFavourites() {

        // Both listeners hide the bar again.
        loadingBar.setVisibility(View.VISIBLE);

        String url = "https://api.shop.example/v1/wscustomer/favourites";

        HashMap<String, String> headers = new HashMap<>();

        HeaderJsonRequest request = new HeaderJsonRequest(this, 0 /* GET */, url,
                headers, null, successListener, errorListener);

        VolleySingleton.getInstance(this).getRequestQueue().a(request);

    } // loadFavourites


    private final w<JSONObject> successListener = new w<JSONObject>() {
        @Override
        public void a(JSONObject response) {

            loadingBar.setVisibility(View.GONE);

            try {

                // A missing "result" or "response" object, or a missing "favourites" array, ends
                // in the catch below and no list is shown.
                boolean error = response.optJSONObject("result").optBoolean("error");
                if (!error) {

                    JSONArray favourites = response.optJSONObject("response").getJSONArray("favourites");

                    // All favourites go into a single page numbered 1. For example, three
                    // favourites become [{"page":1,"products":[a,b,c]}].
                    JSONArray allPages = new JSONArray();

                    JSONObject firstPage = new JSONObject();
                    firstPage.put("page", 1);
                    firstPage.put("products", favourites);

                    allPages.put(firstPage);

                    // The second argument is 1 for grid and 0 for list.
                    ProductListFragment listFragment = ProductListFragment.newInstance(allPages, listMode ? 1 : 0);
                    f().a().a(R.id.fragment_container_favourites, listFragment).b();
                }

            } catch (Exception e) {}

        } // onResponse
    }; // successListener

    /**
     * On failure only the bar is hidden; a fragment already shown stays.
     */
    private final v errorListener = new v() {
        @Override
        public void a(ab error) {

            loadingBar.setVisibility(View.GONE);

        }
    };

} // class
