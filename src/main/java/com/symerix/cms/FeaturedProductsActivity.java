/*
 * Hosts the featured-products tabs. onCreate sets the toolbar title and subtitle, attaches a
 * FeaturedPagerAdapter to the view pager, and links the sliding tab strip to it with a fixed
 * indicator colour. It then opens the tab named by the index extra. Back and the toolbar home
 * button finish with the reverse animation, and the search menu item opens SearchActivity.
 */
package com.symerix.cms;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.symerix.BaseSymerixActivity;
import com.symerix.R;
import com.symerix.catalog.search.SearchActivity;
import com.symerix.prefs.AppPreferences;
import com.symerix.utils.tabs.CustomViewPager;
import com.symerix.utils.tabs.SlidingTabLayout;
import com.symerix.utils.tabs.TabColorizer;

public class FeaturedProductsActivity extends BaseSymerixActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_featured_products);

        AppPreferences preferences = new AppPreferences(this);

        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        actionBar.setTitle(getString(R.string.cms_featured_title));
        actionBar.setSubtitle(getString(R.string.cms_featured_subtitle));

        final CustomViewPager viewPager = (CustomViewPager) findViewById(R.id.featured_products_viewpager);
        final SlidingTabLayout slidingTabLayout = (SlidingTabLayout) findViewById(R.id.featured_products_sliding_tabs);

        viewPager.setAdapter(new FeaturedPagerAdapter(getSupportFragmentManager(), this));

        // The colorizer returns the same colour for every position, so all tabs share one
        // indicator colour.
        slidingTabLayout.setCustomTabColorizer(new TabColorizer()
        {
            @Override
            public int getIndicatorColor(int position)
            {
                return getResources().getColor(R.color.Pink1);
            }
        });

        slidingTabLayout.setViewPager(viewPager);

        Bundle arg = getIntent().getExtras();
        // A null bundle, or one without an index key, gives 0 and opens the first tab; passing 2
        // opens the third tab.
        viewPager.setCurrentItem(arg != null ? arg.getInt("index") : 0);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Requests a rebuild of the options menu each time the screen returns to the foreground.
        this.invalidateOptionsMenu();
    }

    @Override
    public void onBackPressed()
    {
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
        super.onCreateOptionsMenu(menu);
        // Returns true regardless of the superclass result, so the inflated search menu is shown.
        return true;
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
