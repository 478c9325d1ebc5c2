/*
 * Supplies the three pages of the featured-products pager. Position 0 is a RECOMMENDED
 * ProductListFragment, 1 is a CategoriesFragment from newTopsInstance(true), and 2 is a NEW
 * ProductListFragment, each with a matching localized title. Fragments are created when the pager
 * asks for them, and FragmentStatePagerAdapter keeps their saved state.
 */
package com.symerix.cms;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.symerix.R;
import com.symerix.catalog.CategoriesFragment;

class FeaturedPagerAdapter extends FragmentStatePagerAdapter
{
    private final Context context;

    public FeaturedPagerAdapter(FragmentManager fragmentManager, Context ctx)
    {
        super(fragmentManager);
        context = ctx;
    }

    // Page title
    @Override
    public CharSequence getPageTitle(int position)
    {
        // Fallback title for any position outside 0 to 2.
        String title = "--";
        switch (position) {
            case 0:
                return context.getString(R.string.cms_featured_tab_recommended);
            case 1:
                return context.getString(R.string.cms_featured_tab_top);
            case 2:
                return context.getString(R.string.cms_featured_tab_new);
            default:
                break;
        }
        return title;
    }

    // Page fragment
    @Override
    public Fragment getItem(int position)
    {
        Fragment fragment = null;
        switch (position) {
            case 0:
                fragment = ProductListFragment.newInstance(ProductListFragment.RECOMMENDED);
                break;
            case 1:
                fragment = CategoriesFragment.newTopsInstance(true);
                break;
            case 2:
                fragment = ProductListFragment.newInstance(ProductListFragment.NEW);
                break;
        }

        return fragment;
    }

    // Page count
    @Override
    public int getCount()
    {
        return 3;
    }

    // Item position; -2 is PagerAdapter.POSITION_NONE
    @Override
    public int getItemPosition(Object object)
    {
        // Returning POSITION_NONE makes the pager treat every page as gone after
        // notifyDataSetChanged and rebuild it through getItem.
        return -2;
    }
}
