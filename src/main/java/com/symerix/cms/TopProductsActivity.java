/*
 * Shows best-selling products for one category. onCreate reads id_category and name_category from
 * the intent and shows the name as a subtitle in a cached typeface. It then logs the navigation to
 * analytics and, on first creation only, adds a TOPS ProductListFragment for that category. Back
 * and the home button finish with the reverse animation, and the search item opens SearchActivity.
 */
package com.symerix.cms;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.symerix.BaseSymerixActivity;
import com.symerix.R;
import com.symerix.catalog.search.SearchActivity;
import com.symerix.utils.font.TypefaceCache;
import com.symerix.utils.analytics.AnalyticsTracker;

public class TopProductsActivity extends BaseSymerixActivity
{
    TextView subtitleView;
    private String categoryId;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_top_products);

        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        actionBar.setTitle(getString(R.string.cms_featured_tab_top));

        subtitleView = (TextView) findViewById(R.id.tv_top_subtitle);

        Typeface font = TypefaceCache.getTypeface("helvetica_neue_medium.otf", this);
        subtitleView.setTypeface(font, Typeface.NORMAL);

        Bundle arg = getIntent().getExtras();
        if (arg != null) {
            if (arg.containsKey("id_category")) {
                // Without this extra categoryId stays null, and the fragment then requests top
                // products with no category parameter.
                categoryId = arg.getString("id_category");
            }
        }

        // categoryId has to be read above first, because it is logged here together with the name.
        if (arg != null) {
            if (arg.containsKey("name_category")) {
                String nameCategory = arg.getString("name_category");
                subtitleView.setText(nameCategory);

                // Analytics failures are swallowed so they cannot stop the screen from opening.
                try {
                    AnalyticsTracker.getInstance(this)
                            .logBestSellersNavigation(categoryId, arg.getString("name_category"));
                } catch (Exception ignored) {
                }
            }

        }


        // On recreation the fragment manager restores the existing fragment, so a new one is added
        // only the first time.
        if (savedInstanceState == null) {
            ProductListFragment fragment = ProductListFragment.newInstance(ProductListFragment.TOPS, categoryId);
            // Place the list fragment in its container
            getSupportFragmentManager().beginTransaction().add(
                    R.id.fragment_container_top_products, fragment, "top_fragment_tag").commit();
        }
    }

    @Override
    public void onBackPressed()
    {
        // Unlike the campaign screen, no MainActivity is started first, so finishing an instance
        // that is the task root ends the task.
        finish();
        overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.search_close_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {

            case R.id.action_search:
                startActivity(new Intent().setClass(this, SearchActivity.class));
                overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
                return true;

            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
