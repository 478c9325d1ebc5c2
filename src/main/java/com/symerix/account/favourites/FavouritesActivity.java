/*
 * Shows the customer's favourite products, fetched again on every resume and displayed in a
 * ProductListFragment. onCreate reads the grid or list choice from AppPreferences; the menu
 * toggles it, saves it back and applies it to the fragment already in the container.
 * loadFavourites shows the progress bar and queues a Volley request. The success listener wraps
 * the favourites as a single page and replaces the fragment, and both listeners hide the bar.
 * listMode is shared by the menu code and the success listener, so a newly loaded fragment opens
 * in the last chosen mode.
 */
package com.symerix.account.favourites;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.symerix.BaseSymerixActivity;
import com.symerix.R;
import com.symerix.catalog.products.ProductListFragment;
import com.symerix.prefs.AppPreferences;
import com.symerix.volley.HeaderJsonRequest;
import com.symerix.volley.VolleySingleton;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class FavouritesActivity extends BaseSymerixActivity {

    /**
     * True means grid: the flag mirrors isViewProductsAsGrid and leads to showGrid when toggled
     * on.
     */
    boolean listMode = false;
    AppPreferences listPreferences;
    ProgressBar loadingBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_favourites);

        listPreferences = new AppPreferences(this);

        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        actionBar.setTitle(getString(R.string.favourites_title));

        loadingBar = (ProgressBar) findViewById(R.id.pb_favourites_loading);
        loadingBar.setVisibility(View.GONE);

        listMode = listPreferences.isViewProductsAsGrid();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Loading here rather than in onCreate refreshes the list each time the screen returns to
        // the foreground.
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

        // The cart and chat actions from list_menu are hidden on this screen.
        menu.findItem(R.id.action_cart).setVisible(false);
        menu.findItem(R.id.action_chat).setVisible(false);

        MenuItem item = menu.findItem(R.id.action_list_type);
        // This icon and title must match the ones set in onOptionsItemSelected for the same mode,
        // so the item looks the same after the menu is rebuilt.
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

                listMode = !listMode;

                // Saved before the fragment is touched, so the choice persists even when no list
                // fragment is shown yet.
                listPreferences.setViewProductsAsGrid(listMode);

                ProductListFragment listFragment;
                try {
                    // If the container holds another fragment type, the failed cast is caught and
                    // treated like an empty container. The icon then stays as it was until
                    // onPrepareOptionsMenu next runs.
                    listFragment = (ProductListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container_favourites);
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

        // Shown before the request is queued; both listeners hide it, so it clears on success and
        // on failure alike.
        loadingBar.setVisibility(View.VISIBLE);

        String url = "https://api.shop.example/v1/wscustomer/favourites";

        HashMap<String, String> headers = new HashMap<>();

        HeaderJsonRequest request = new HeaderJsonRequest(this, 0 /* GET */, url,
                headers, null, successListener, errorListener);

        VolleySingleton.getInstance(this).getRequestQueue().add(request);

    } // loadFavourites


    private final Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {

            loadingBar.setVisibility(View.GONE);

            try {

                // optJSONObject returns null when "result" is missing. The NullPointerException
                // that follows lands in the catch below and leaves the current fragment unchanged.
                boolean error = response.optJSONObject("result").optBoolean("error");
                if (!error) {

                    JSONArray favourites = response.optJSONObject("response").getJSONArray("favourites");

                    // ProductListFragment takes an array of pages, so the flat favourites array
                    // becomes a single {page: 1, products: [...]} object inside a one-element
                    // array.
                    JSONArray allPages = new JSONArray();

                    JSONObject firstPage = new JSONObject();
                    firstPage.put("page", 1);
                    firstPage.put("products", favourites);

                    allPages.put(firstPage);

                    ProductListFragment listFragment = ProductListFragment.newInstance(allPages, listMode ? 1 : 0);
                    // replace drops any fragment from an earlier load, so each resume shows only
                    // the latest result.
                    getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container_favourites, listFragment).commit();
                }

            } catch (Exception e) {}

        } // onResponse
    }; // successListener

    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {

            // On failure only the bar is hidden; any fragment from an earlier successful load
            // stays in place.
            loadingBar.setVisibility(View.GONE);

        }
    };

} // class
