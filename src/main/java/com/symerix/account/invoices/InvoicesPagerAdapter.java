/*
 * Feeds a two-tab pager. Position 0 holds the invoice addresses fragment and position 1 the
 * invoices fragment, both passed in ready-made rather than created on demand. Tab titles come from
 * string resources.
 */
package com.symerix.account.invoices;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.symerix.R;

class InvoicesPagerAdapter extends FragmentStatePagerAdapter {
    private final InvoiceAddressesFragment addressesFragment;
    private final InvoicesFragment invoicesFragment;
    private final Context context;

    public InvoicesPagerAdapter(Context context, FragmentManager fm, InvoiceAddressesFragment addressesFragment, InvoicesFragment invoicesFragment) {
        super(fm);
        this.addressesFragment = addressesFragment;
        this.invoicesFragment = invoicesFragment;
        this.context = context;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Any position other than 0 or 1 keeps the placeholder "--". getItem likewise returns null
        // there, but a count of 2 keeps the pager from asking for such positions.
        String title = "--";

        switch (position) {
            case 0:
                title = context.getString(R.string.invoices_tab_addresses);
                break;
            case 1:
                title = context.getString(R.string.invoices_tab);
                break;
        }

        return title;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;

        switch (position) {
            case 0:
                fragment = addressesFragment;
                break;
            case 1:
                fragment = invoicesFragment ;
                break;
        }

        return fragment;
    }

    @Override
    public int getCount() {
        // Fixed at 2, matching the two cases handled in getPageTitle and getItem.
        return 2;
    }

    // Makes the pager recreate its pages whenever the data set changes
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
