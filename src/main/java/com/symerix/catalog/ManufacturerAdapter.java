/*
 * Binds manufacturers to list rows that show a name and a network-loaded image. getView reuses a
 * recycled row when the list offers one, fetches or creates the ViewHolder stored in the row's
 * tag, then fills both views from the item at that position, so findViewById runs only once per
 * inflated row.
 */
package com.symerix.catalog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.symerix.R;
import com.symerix.volley.VolleySingleton;

import java.util.List;

class ManufacturerAdapter extends ArrayAdapter<Manufacturer> {
	
	private final Context context;
	
	public ManufacturerAdapter(Context context, int resource,
			List<Manufacturer> objects) {
        // Rows come from the overridden getView, which inflates its own layout rather than using
        // this resource id.
        super(context, resource, objects);
        this.context = context;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = null;
		
		rowView = this.getOrInflateRow(convertView);
		ViewHolder viewHolder = this.getViewHolder(rowView);
		
		Manufacturer rowItem = this.getItem(position);
		
		viewHolder.nameView.setText(rowItem.getName());
		// Images go through the app-wide ImageLoader from VolleySingleton, so every row shares one
		// loader.
		viewHolder.imageView.setImageUrl(rowItem.getImage(), VolleySingleton.getInstance(context).getImageLoader());
		
		return rowView;
	}
	
	/**
	 * Inflates row if it's null. If it's not null do noopt.
	 * Returns the row.
	 */
	private View getOrInflateRow(View convertView) {
	    View rowView;
	    
		// Reuse the view utilizing the parameter.
	    if(convertView == null ) {
	    	// Infalte the desired graphic   
	    	LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    	rowView = inflater.inflate(R.layout.row_manufacturer, null);
	    } else {
	        rowView = convertView;
	    }
		return rowView;
	}

	private ViewHolder getViewHolder(View rowView) {
		Object tag = rowView.getTag();
		ViewHolder viewHolder;
		// A row without a ViewHolder tag gets a fresh holder, which is then attached so later
		// passes reuse it.
		if (tag == null || !(tag instanceof ViewHolder)) {
			viewHolder = new ViewHolder();
			viewHolder.nameView = (TextView) rowView.findViewById(R.id.tv_row_manufacturer);
			viewHolder.imageView = (NetworkImageView) rowView.findViewById(R.id.img_row_manufacturer);
			rowView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) tag;
		}
		return viewHolder;
	}
}
