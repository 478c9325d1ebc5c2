/*
 * Backs a two-page pager with a fixed detail fragment and a fixed address-list fragment, both
 * supplied by the caller, and gives each page its tab title.
 */
package com.symerix.account.addresses;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.symerix.R;

/**
 * Adapter for navigation tabs
 */
class AddressTabsAdapter
		extends
		FragmentStatePagerAdapter
{
	private final Context context;
	private final AddressDetailFragment mainFragment;
	private final AddressListFragment addressesFragment;

	public AddressTabsAdapter(Context context, FragmentManager fragmentManager, AddressDetailFragment mFragment, AddressListFragment aFragment)
	{
		super(fragmentManager);
		this.context = context;
		this.mainFragment = mFragment;
		this.addressesFragment = aFragment;
	}

	@Override
	public CharSequence getPageTitle(int position)
	{
		// Positions other than 0 and 1 get this placeholder title, and getItem returns null for
		// them.
		String title = "--";

		switch (position)
		{
			case 0:
				title = context.getString(R.string.address_tab_main_address);
				break;
			case 1:
				title = context.getString(R.string.address_tab_addresses);
				break;
		}
		return title;
	}

	@Override
	public Fragment getItem(int position)
	{
		Fragment fragment = null;
		switch (position)
		{
			case 0:
				fragment =  mainFragment;
				break;
			case 1:
				fragment = addressesFragment;
				break;
		}
		return fragment;
	}

	@Override
	public int getCount()
	{
		// Must stay in step with the cases handled in getPageTitle and getItem.
		return 2;
	}

    /**
     * Returning POSITION_NONE for every object makes the pager treat all pages as removed on
     * notifyDataSetChanged. It then asks getItem again, so the pages are rebuilt.
     */
    @Override
    public int getItemPosition(Object object)
    {
        return -2; // POSITION_NONE
    }
}
