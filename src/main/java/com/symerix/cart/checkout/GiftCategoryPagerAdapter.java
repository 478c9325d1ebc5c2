/*
 * Feeds a ViewPager one page per gift category, titled with the category name. Each page inflates
 * a layout holding a ListView. That ListView's GiftListAdapter shows the category's items and
 * forwards clicks to the shared GiftActionListener. instantiateItem returns the inflated page view
 * itself as the key, which isViewFromObject compares by identity and destroyItem removes.
 */
package com.symerix.cart.checkout;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.symerix.R;

import java.util.ArrayList;

class GiftCategoryPagerAdapter extends PagerAdapter {

	private ArrayList<GiftCategory> categories;
	private Context context;
	private GiftActionListener listener;
	
    public GiftCategoryPagerAdapter(Context context, GiftActionListener listener) {
    	this.context = context;
    	this.listener = listener;
    }
    
    /**
     * Only stores the reference; getCount and the other callbacks read it directly, so it must be
     * set before the pager queries this adapter.
     */
    public void setCategories(ArrayList<GiftCategory> array){
    	this.categories = array;
    }
    
    @Override
    public CharSequence getPageTitle(int position) {
      return categories.get(position).getName();
  }
	
    @Override
    public int getCount() {
        return categories.size();
    }
 
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = (LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.layout_checkout_gifts, null);

        
        ListView lv_gifts = (ListView) layout.findViewById(R.id.lv_checkout_gifts);      
        
        ArrayList<GiftItem> array = categories.get(position).getItems();

        // Uses the constructor's context, not the container's, for the row adapter.
        GiftListAdapter giftAdapter = new GiftListAdapter(context, 0, array, listener);

        
        lv_gifts.setAdapter(giftAdapter);       
        
        container.addView(layout, 0);
        return layout; 
    }
 
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((ViewGroup) object);
    }
 
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
    
	
}
