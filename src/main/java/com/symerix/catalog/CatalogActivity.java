/*
 * Hosts the three-page catalog pager under a toolbar titled with the stored section name, and
 * opens on the page index sent by the launching intent. onCreate builds the toolbar first, then
 * the pager adapter, then the sliding tabs, and finally selects the page. Back and the toolbar's
 * up button both finish the screen with the reverse slide animation. The search menu item opens
 * the search screen on top with the forward animation.
 */
package com.symerix.catalog;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.symerix.BaseSymerixActivity;
import com.symerix.R;
import com.symerix.catalog.search.SearchActivity;
import com.symerix.prefs.AppPreferences;
import com.symerix.utils.tabs.CustomViewPager;
import com.symerix.utils.tabs.SlidingTabLayout;
import com.symerix.utils.tabs.TabColorizer;

import java.util.Locale;

public class CatalogActivity extends BaseSymerixActivity {

  private AppPreferences settings;
  private ActionBar actionBar;
  private CustomViewPager viewPager;
  private SlidingTabLayout slidingTabs;
  private CatalogPagerAdapter pagerAdapter;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_catalog);

    settings = new AppPreferences(this);

    toolbar = (Toolbar) findViewById(R.id.app_bar);
    setSupportActionBar(toolbar);
    actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setHomeButtonEnabled(true);
    // The section name is upper-cased using the device locale. For example, "beauty" becomes
    // "BEAUTY".
    actionBar.setTitle(settings.getSectionName().toUpperCase(Locale.getDefault()));

    viewPager = (CustomViewPager) findViewById(R.id.catalog_viewpager);
    slidingTabs = (SlidingTabLayout) findViewById(R.id.catalog_sliding_tabs);
    pagerAdapter = new CatalogPagerAdapter(getSupportFragmentManager(), this);
    viewPager.setAdapter(pagerAdapter);
    // Every tab position returns the same pink, so the indicator colour never changes between
    // tabs.
    slidingTabs.setCustomTabColorizer(new TabColorizer() {
      @Override public int getIndicatorColor(int position) {
        return getResources().getColor(R.color.Pink1);
      }
    });
    // The tab strip is attached only after the pager has its adapter and the colorizer is set.
    slidingTabs.setViewPager(viewPager);

    // The intent must carry extras. If the "index" key is missing, getInt returns 0 and the
    // categories page opens. An index of 2 opens the ingredients page.
    int itemIndex = getIntent().getExtras().getInt("index");
    viewPager.setCurrentItem(itemIndex);
  }

  @Override protected void onResume() {
    super.onResume();
    // Rebuilds the options menu each time the screen comes back to the foreground.
    invalidateOptionsMenu();
  }

  @Override public void onBackPressed() {
    // The transition override has to follow finish() for the reverse animation to replace the
    // default one.
    finish();
    overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
  }

  @Override public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.search_close_menu, menu);
    super.onCreateOptionsMenu(menu);
    // Returning true makes the inflated menu visible.
    return true;
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    boolean toReturn;
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
        toReturn = true;
        break;
      case R.id.action_search:
        // The search screen stacks on top of this one, so this screen is still there when the user
        // goes back.
        startActivity(new Intent().setClass(CatalogActivity.this, SearchActivity.class));
        overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
        toReturn = true;
        break;
      default:
        toReturn = super.onOptionsItemSelected(item);
    }
    return toReturn;
  }
}
