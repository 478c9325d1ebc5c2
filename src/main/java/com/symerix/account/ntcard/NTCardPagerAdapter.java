package com.symerix.account.ntcard;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.symerix.R;
import com.symerix.utils.text.TextCase;

/**
 *
 * This class provides the logic to manage the tabs in which the points and vip card entries are set.
 *
 */
public class NTCardPagerAdapter extends PagerAdapter {
	private final Context context;
	private final ListView pointsList;
	private final ListView vipCardList;

	/**
	 * Public constructor.
	 *
	 * @param context	 		Context of the application.
	 * @param pointsList		List view of the gift points entries.
	 * @param vipCardList		List view of the vip card entries.
	 *
	 */
	public NTCardPagerAdapter(Context context, ListView pointsList, ListView vipCardList) {
		this.context = context;
		this.pointsList = pointsList;
		this.vipCardList = vipCardList;
	}

	/**
	 * Returns the title for the different NTCard tabs.
	 *
	 * @param position Current position from which to take the tab
	 * @return   Tab title
	 * @see android.support.v4.view.ViewPager
	 */
	@Override
	public CharSequence getPageTitle (int position){
		// Any position other than 0 gets the money title, so the titles must follow the order that
		// instantiateItem uses.
		CharSequence titleTab = null;
		if (position == 0)
			titleTab = TextCase.capitalizeWords(context.getString(R.string.points_abreviature).trim());
		else 
			titleTab = TextCase.capitalizeWords(context.getString(R.string.money_abreviature));
		
		return titleTab;
	}

	/**
	 * Returns the total of tabs shown: points and vip card entries.
	 *
	 * @return  Numeric value with the total of tabs shown.
	 * @see android.support.v4.view.ViewPager
	 */
	@Override 
	public int getCount(){
		// Always two pages, with 0 for points and 1 for the vip card. A change here must match
		// instantiateItem and getPageTitle.
		return 2;
	}

	/**
	 * Gets or creates the view for the position tab.
	 *
	 * @param container Container view that will hold the new tab view.
	 * @param position Position of the tab.
	 * @return The tab created.
	 */
	public Object instantiateItem (ViewGroup container, int position) {
		// A position outside 0 and 1 returns null and adds nothing.
		View view = null;
		switch (position) {
			case 0:
				// Both lists get their adapters before this adapter is created, so getAdapter is
				// not null here. An empty list is replaced by a centered notice.
				if (pointsList.getAdapter().getCount() == 0) {
					TextView textView = new TextView(context);
					textView.setText(context.getString(R.string.points_empty));
					textView.setTextColor(context.getResources().getColor(R.color.Grey1));
					textView.setGravity(Gravity.CENTER);
					view = textView;
					// The added view is also the returned key, which isViewFromObject compares
					// against.
					container.addView(view);
				} else {
					view = pointsList;
					container.addView(view);
				}
				break;
			case 1:
				if (vipCardList.getAdapter().getCount() == 0) {
					TextView textView = new TextView(context);
					textView.setText(context.getString(R.string.vipcard_empty));
					textView.setTextColor(context.getResources().getColor(R.color.Grey1));
					textView.setGravity(Gravity.CENTER);
					view = textView;
					container.addView(view);
				} else {
					view = vipCardList;
					container.addView(view);
				}
				break;
		}
		return view;
	}

	/*
	* Compare the given key added to the ViewPager with those of a specific View.
	*
	* @param View object to compare with the key since the container builds the view.
	* @param Object container that identifies the tab in the viewpager, in this case the structure since the view was built in
	*        instantiateItem.
	* @return True if the objects are equal to one another.
	*/
	@Override
	public boolean isViewFromObject (View view, Object object) {
		return view.equals(object);
	}

	/**
	 * Remove the given page from the ViewPager.
	 *
	 * @param container Viewpager that wants to remove the view.
	 * @param position Position of the tab.
	 * @param object Saved view in the viewpager.
	 */
	public void destroyItem (ViewGroup container, int position, Object object) {
		// The same ListView instances are re-added when a page is instantiated again. They must be
		// removed first, because an Android view can have only one parent.
		container.removeView((View)object);
	}
}
