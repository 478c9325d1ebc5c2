/*
 * Shows one campaign's product list. onCreate reads the campaign id, display name and optional
 * section filter from the launching intent's extras, builds a CAMP_PRODUCTS ProductListFragment
 * from them and adds it only on first creation. Back and the toolbar home button both close the
 * screen with the reverse animation. When this activity is the task root, they first launch
 * MainActivity so that closing it leaves the main screen behind. The toolbar search item opens
 * SearchActivity.
 */
package com.symerix.cms;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.symerix.BaseSymerixActivity;
import com.symerix.MainActivity;
import com.symerix.R;
import com.symerix.catalog.search.SearchActivity;

public class CampaignProductsActivity extends BaseSymerixActivity
{
    private ActionBar actionBar;
    private String campaignId;
    private String filterSection;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_campaign_products);

        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        actionBar.setTitle(getString(R.string.cms_featured_title));
        // This is the default subtitle, replaced below when the extras carry name_campaign.
        actionBar.setSubtitle(getString(R.string.cms_featured_campaign));

        Bundle arg = getIntent().getExtras();
        if (arg != null) {
            if (arg.containsKey("id_campaign")) {
                campaignId = arg.getString("id_campaign");
            }
        }

        if (arg != null) {
            if (arg.containsKey("name_campaign")) {
                String nameCampaign = arg.getString("name_campaign");
                actionBar.setSubtitle(nameCampaign);
            }
        }

        if (arg != null) {
            if (arg.containsKey("filter_section")) {
                filterSection = arg.getString("filter_section");
            }
        }

        ProductListFragment fragment;
        // Without a filter_section extra the two-argument factory is used, so the fragment falls
        // back to the section stored in preferences when it builds its request.
        if (filterSection == null) {
            fragment = ProductListFragment.newInstance(ProductListFragment.CAMP_PRODUCTS, campaignId);
        } else {
            fragment = ProductListFragment.newInstance(ProductListFragment.CAMP_PRODUCTS, campaignId, filterSection);
        }
        // Place the list fragment in its container
        if (savedInstanceState == null) {
            // After a configuration change the fragment manager restores the existing fragment,
            // and adding again would stack a second copy; in that case the fragment built above is
            // simply not used.
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container_campaign_products, fragment, "top_fragment_tag").commit();
        }
    }

    @Override
    public void onBackPressed()
    {
        // If this is the only activity in the task, MainActivity is started before finishing so
        // the task does not end.
        if(isTaskRoot()) {
            startActivity(new Intent().setClass(this, MainActivity.class));
        }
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
                if(isTaskRoot()) {
                    startActivity(new Intent().setClass(this, MainActivity.class));
                }
                finish();
                overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
