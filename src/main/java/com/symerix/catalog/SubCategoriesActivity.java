/*
 * Shows the children of one category. It reads the id and name from the intent, shows the name in
 * a header, and adds a CategoriesFragment in child mode to its container. The toolbar, back, up
 * and search behave as on the catalog screen. The fragment is added only on first creation,
 * because after recreation the fragment manager restores the one already added.
 */
package com.symerix.catalog;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;

import com.symerix.BaseSymerixActivity;
import com.symerix.R;
import com.symerix.catalog.search.SearchActivity;
import com.symerix.prefs.AppPreferences;

import java.util.Locale;

public class SubCategoriesActivity extends BaseSymerixActivity {
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_subcategories);

    AppPreferences settings = new AppPreferences(this);

    toolbar = (Toolbar) findViewById(R.id.app_bar);
    setSupportActionBar(toolbar);
    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setHomeButtonEnabled(true);
    actionBar.setTitle(settings.getSectionName().toUpperCase(Locale.getDefault()));

    // Adding the fragment again after recreation would stack a duplicate list.
    if (savedInstanceState == null) {
      Bundle extras = getIntent().getExtras();
      // Without extras, no fragment is added and the header stays empty.
      if (extras != null) {
        String categoryId = extras.getString("id_category");
        String categoryName = extras.getString("name_category");
        ((TextView) findViewById(R.id.tv_subcategories_cat_name)).setText(categoryName);
        // The category name doubles as parentName, so the "see all" row opens products titled with
        // it.
        CategoriesFragment fragment = CategoriesFragment.newInstance(categoryId, categoryName);

        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container_subcategories, fragment).commit();
      }
    }
  }

  @Override protected void onResume() {
    super.onResume();
    // Rebuilds the options menu each time the screen returns to the foreground.
    invalidateOptionsMenu();
  }

  @Override public void onBackPressed() {
    // Finishing here lets the reverse slide animation replace the default one.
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
        // The search screen opens on top, so going back returns to this subcategory list.
        startActivity(new Intent().setClass(SubCategoriesActivity.this, SearchActivity.class));
        overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
        toReturn = true;
        break;
      default:
        toReturn = super.onOptionsItemSelected(item);
    }
    return toReturn;
  }
}
