/*
 * Supplies the pager with two fixed pages, the shipping address list at position 0 and the invoice
 * addresses at position 1. The fragments are the instances the activity created, not new ones, so
 * the activity can keep calling them directly. Tab titles come from string resources looked up
 * through the given context.
 */
package com.symerix.account.ntaddresses;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.symerix.R;
import com.symerix.account.addresses.AddressListFragment;
import com.symerix.account.invoices.InvoiceAddressesFragment;

public class NTAddressesPagerAdapter extends FragmentStatePagerAdapter {

    private final Context context;
    private final AddressListFragment addressesFragment;
    private final InvoiceAddressesFragment invoicesFragment;

    public NTAddressesPagerAdapter(Context context, FragmentManager fragmentManager,
                                   AddressListFragment addressesFragment,
                                   InvoiceAddressesFragment invoicesFragment) {
        super(fragmentManager);
        this.context = context;
        this.invoicesFragment = invoicesFragment;
        this.addressesFragment = addressesFragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Positions other than 0 and 1 get "--" as their title.
        String tabTitle = "--";

        switch (position) {
            case 0:
                tabTitle = context.getString(R.string.ntaddress_tab_send);
                break;
            case 1:
                tabTitle = context.getString(R.string.ntaddress_tab_invoice);
                break;
        }

        return tabTitle;
    }

    @Override
    public Fragment getItem(int page) {
        // Any page above 1 gives null, but getCount keeps the pager to positions 0 and 1.
        Fragment fragment = null;

        switch (page) {
            case 0:
                fragment = addressesFragment;
                break;
            case 1:
                fragment = invoicesFragment;
                break;
        }

        return fragment;
    }

    @Override
    public int getCount() {
        return 2;
    }


    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE marks every page as moved, so on notifyDataSetChanged the pager removes
        // each page and asks getItem again, which returns the same two instances.
        return POSITION_NONE;
    }
}
