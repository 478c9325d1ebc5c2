package com.symerix.catalog.filters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.n;
import android.support.v4.app.r;

import com.symerix.R;
import com.symerix.catalog.filters.advanced.AdvancedFiltersFragment;

/**
 * Adapter for the ViewPager that manages the filter blocks fragments (like filter categories).
 */
class FiltersPagerAdapter extends r {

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
    public FiltersPagerAdapter(n fm, Context context) {
        super(fm);
        this.context = context;
    }

    @Override
    public CharSequence c(int position) {
        String result = "-";
        if (categoriesFragment == null) {
            if (position == 0) {
                result = context.getString(R.string.filter_categories);
            }
        } else if (manufacturersFragment == null) {
            if (position == 0) {
                result = context.getString(R.string.filter_manufacturers);
            }
        } else {
            if (position == 0) {
                result = context.getString(R.string.filter_manufacturers);
            }
            if (position == 1) {
                result = context.getString(R.string.filter_categories);
            }
        }
        return result;
    }

    @Override
    public Fragment a(int position) {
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
    public int b() {
        if (categoriesFragment != null && manufacturersFragment != null) {
            return 2;
        } else {
            return 1;
        }
    }

    @Override
    public int a(Object object) {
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
