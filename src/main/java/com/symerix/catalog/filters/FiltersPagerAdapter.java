package com.symerix.catalog.filters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.symerix.R;
import com.symerix.catalog.filters.advanced.AdvancedFiltersFragment;

/**
 * Adapter for the ViewPager that manages the filter blocks fragments (like filter categories).
 */
class FiltersPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Either simple fragment may be null. Which ones are set decides the page layout in the
     * methods below.
     */
    private SimpleFilterFragment categoriesFragment;
    private SimpleFilterFragment manufacturersFragment;
    private AdvancedFiltersFragment advancedFragment;
    private final Context context;

    /**
     * Creates a new FiltersPagerAdapter, passing a reference to the context of the Activity where the FragmentManager will be used.
     * @param fm The FragmentManager to use for the fragments
     * @param context A reference to the context from which the Fragments are called, used to get the tab title strings.
     */
    public FiltersPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles follow the page mapping in getItem, with the advanced page always last.
        String result = "-";
        if (categoriesFragment == null) {
            if (position == 0) {
                result = context.getString(R.string.filter_manufacturers);
            }
            if (position == 1) {
                result = context.getString(R.string.filter_advanced);
            }
        } else if (manufacturersFragment == null) {
            if (position == 0) {
                result = context.getString(R.string.filter_categories);
            }
            if (position == 1) {
                result = context.getString(R.string.filter_advanced);
            }
        } else {
            if (position == 0) {
                result = context.getString(R.string.filter_categories);
            }
            if (position == 1) {
                result = context.getString(R.string.filter_manufacturers);
            }
            if (position == 2) {
                result = context.getString(R.string.filter_advanced);
            }
        }
        return result;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        if (categoriesFragment == null) {
            if (position == 0) {
                fragment = manufacturersFragment;
            }
            if (position == 1) {
                fragment = advancedFragment;
            }
        } else if (manufacturersFragment == null) {
            if (position == 0) {
                fragment = categoriesFragment;
            }
            if (position == 1) {
                fragment = advancedFragment;
            }
        } else {
            if (position == 0) {
                fragment = categoriesFragment;
            }
            if (position == 1) {
                fragment = manufacturersFragment;
            }
            if (position == 2) {
                fragment = advancedFragment;
            }
        }
        return fragment;
    }

    @Override
    public int getCount() {
        // The simple pages plus the advanced page.
        if (categoriesFragment != null && manufacturersFragment != null) {
            return 3;
        } else {
            return 2;
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE (-2): forces all pages to be reloaded, allowing a dynamic number of pages
        return -2;
    }

    /**
     * Setting or changing a fragment changes which page each position maps to.
     */
    public void setAdvancedFragment(AdvancedFiltersFragment advancedFragment) {
        this.advancedFragment = advancedFragment;
    }

    public void setCategoriesFragment(SimpleFilterFragment categoriesFragment) {
        this.categoriesFragment = categoriesFragment;
    }

    public void setManufacturersFragment(SimpleFilterFragment manufacturersFragment) {
        this.manufacturersFragment = manufacturersFragment;
    }
}
