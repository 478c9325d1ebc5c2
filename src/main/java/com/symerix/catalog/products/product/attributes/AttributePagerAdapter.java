/*
 * Supplies the pages of a ViewPager as AttributeFragments, one per AttributeSet, with titles and
 * page counts chosen by tabType. The caller sets tabType and attributeSets, plus products for
 * types 3 and 4, before the pager asks for pages. Products and attribute sets are matched by
 * index. Types 0 to 2 give one or two plain option lists. Type 3 gives gift pages with a product
 * header and price, and type 4 gives pack pages with a product header and presentation.
 */
package com.symerix.catalog.products.product.attributes;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.symerix.R;
import com.symerix.catalog.products.Product;

import java.util.ArrayList;

class AttributePagerAdapter extends FragmentStatePagerAdapter {

    private ArrayList<Product> products;
    private ArrayList<AttributeSet> attributeSets;
    private final Context context;
    /**
     * By the titles, 0 is a single set, 1 a set plus an outlet set, 2 a set plus a campaign set, 3
     * gift pages and 4 pack pages. Any other value gives no pages.
     */
    private int tabType;
    private String campaignTag;

    public AttributePagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    @Override
    public CharSequence getPageTitle(int position) {

        // Stays "--" when tabType matches no case. For example, type 4 at position 0 gives the
        // pack string plus " 1", and type 3 at position 2 gives the gift string plus " 2".
        CharSequence title = "--";

        switch (tabType) {

            case 0:
                title = attributeSets.get(position).getTag();
                break;
            case 1:

                if (position == 0) {
                    title = attributeSets.get(position).getTag();
                } else {
                    title = attributeSets.get(position).getTag() + " " + context.getResources().getString(R.string.product_tab_outlet);
                }
                break;
            case 2:

                if (position == 0) {
                    title = attributeSets.get(position).getTag();
                } else {
                    // Without a campaign tag, the literal word "campaign" is appended instead.
                    if (campaignTag != null) {
                        title = attributeSets.get(position).getTag() + " " + campaignTag;
                    } else {
                        title = attributeSets.get(position).getTag() + " " + "campaign";
                    }

                }
                break;
            case 3:

                if (position == 0) {
                    title = context.getResources().getString(R.string.product_tab_gift_product);
                } else {
                    title = context.getResources().getString(R.string.product_tab_gift) + " " + String.valueOf(position);
                }
                break;
            case 4:
                title = context.getResources().getString(R.string.product_tab_pack) + " " + String.valueOf(position + 1);
                break;
        }

        return title;
    }

    @Override
    public Fragment getItem(int position) {

        // Each fragment's tag is its position as a string, so AttributeFragmentListener can tell
        // which page a selection came from. An unknown tabType returns null.
        AttributeFragment attrFragment = null;

        switch (tabType) {

            case 0:
                attrFragment = AttributeFragment.newInstance(attributeSets.get(position), String.valueOf(position), true);
                break;
            case 1:
                attrFragment = AttributeFragment.newInstance(attributeSets.get(position), String.valueOf(position), true);
                break;
            case 2:     // campaña
                attrFragment = AttributeFragment.newInstance(attributeSets.get(position), String.valueOf(position), true);
                break;
            case 3:     // regalo
                // Only the first gift page is expandable; every gift page shows the price.
                if (position == 0) {
                    attrFragment = AttributeFragment.newInstance(products.get(position), attributeSets.get(position), String.valueOf(position), true, true);
                } else {
                    attrFragment = AttributeFragment.newInstance(products.get(position), attributeSets.get(position), String.valueOf(position), false, true);
                }

                break;

            case 4:     // pack
                attrFragment = AttributeFragment.newInstance(products.get(position), attributeSets.get(position), String.valueOf(position), false, false);
                break;
        }

        return attrFragment;

    }

    @Override
    public int getCount() {

        // Types 1 and 2 always report two pages, so they need at least two sets. Types 3 and 4
        // follow the list size, and 0 pages result when attributeSets is unset.
        int numberOfTabs = 0;

        switch (tabType) {

            case 0:
                numberOfTabs = 1;
                break;
            case 1:
                numberOfTabs = 2;
                break;
            case 2:
                numberOfTabs = 2;
                break;
            case 3:
                if (attributeSets != null) {
                    numberOfTabs = attributeSets.size();
                }
                break;
            case 4:
                if (attributeSets != null) {
                    numberOfTabs = attributeSets.size();
                }
                break;
            default:
                break;
        }

        return numberOfTabs;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE marks every page as gone, so notifyDataSetChanged rebuilds all fragments
        // after the setters change the data.
        return FragmentStatePagerAdapter.POSITION_NONE;
    }

    public void setTabType(int tabType) {
        this.tabType = tabType;
    }

    public void setProducts(ArrayList<Product> products) {
        this.products = products;
    }

    public void setAttributeSets(ArrayList<AttributeSet> attributeSets) {
        this.attributeSets = attributeSets;
    }

    public void setCampaignTag(String campaignTag) {
        this.campaignTag = campaignTag;
    }

}
