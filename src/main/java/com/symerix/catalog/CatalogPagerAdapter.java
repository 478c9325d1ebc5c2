/*
 * Feeds the catalog pager three fixed pages: categories, manufacturers and ingredients. Each page
 * gets a localized tab title and a fresh fragment. Positions 0 to 2 must mean the same page in
 * getPageTitle, getItem and getCount.
 */
package com.symerix.catalog;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.symerix.R;

class CatalogPagerAdapter extends FragmentStatePagerAdapter {

  private final Context context;

  public CatalogPagerAdapter(FragmentManager fm, Context context) {
    super(fm);
    this.context = context;
  }

  @Override public CharSequence getPageTitle(int position) {
    // "--" is the title for any position outside 0 to 2.
    String title = "--";
    switch (position) {
      case 0:
        title = this.context.getString(R.string.tab_catalog_categories);
        break;
      case 1:
        title = this.context.getString(R.string.tab_catalog_manufacturers);
        break;
      case 2:
        title = this.context.getString(R.string.tab_catalog_ingredients);
        break;
    }
    return title;
  }

  @Override public Fragment getItem(int position) {
    // Any position outside 0 to 2 returns null. getCount keeps the pager from requesting those
    // positions.
    Fragment toReturn = null;
    switch (position) {
      case 0:
        toReturn = new CategoriesFragment();
        break;
      case 1:
        toReturn = new ManufacturersFragment();
        break;
      case 2:
        toReturn = new IngredientsFragment();
        break;
    }
    return toReturn;
  }

  @Override public int getCount() {
    return 3;
  }

  @Override public int getItemPosition(Object object) {
    // POSITION_NONE marks every page as stale, so notifyDataSetChanged recreates fragments instead
    // of keeping the old ones.
    return POSITION_NONE;
  }
}
