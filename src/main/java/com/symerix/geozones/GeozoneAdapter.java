package com.symerix.geozones;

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
import java.util.Locale;

/**
 * Shows country headers and their geozones in the order Geozone.parseGeoZones returns them. Header
 * rows are disabled.
 */
class GeozoneAdapter extends ArrayAdapter<Geozone> {

	// instance variables
	private final Context context;

	public GeozoneAdapter(Context context, int resource, List<Geozone> objects) {
		super(context, resource, objects);
		// set context
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = createRowView(convertView); // create / get the row
		ViewHolder holder = getViewHolder(rowView); // get view holder
		Geozone item = getItem(position); // retrieve item
		// populate view
		if(item.isCountry()) {
			// Country rows are upper-cased in the default locale. Zone rows get two leading spaces
			// so they appear indented under their header.
			holder.nameView.setText(item.getName().toUpperCase(Locale.getDefault()));
		} else {
			holder.nameView.setText("  " + item.getName());
		}
		// Recycled rows are given the new flag URL on every bind, so an old image is not left
		// showing.
		holder.flagView
				.setImageUrl(item.getFlag(), VolleySingleton
						.getInstance(context)
						.getImageLoader());
		return rowView;
	}

	@Override
	public boolean isEnabled(int position) {
		Geozone item = getItem(position); // retrieve item
		// Rows for which this returns false do not trigger onItemClick, so country headers cannot
		// be chosen.
		return item.isEnabled();
	}

	/**
	 * Creates the rowView, in case the given rowView is null.
	 */
	private View createRowView(View rowView) {
		if (rowView == null) rowView = ((LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.row_geozone, null);
		return rowView;
	}

	/**
	 * Extracts or creates the view holder from the row view.
	 */
	private ViewHolder getViewHolder(View rowView) {
		ViewHolder holder = null;
		// check if the view holder exists
		Object viewHolder = rowView.getTag();
		// A convertView tagged with some other object gets a new holder.
		if(viewHolder != null && viewHolder instanceof ViewHolder) {
			holder 	= (ViewHolder) viewHolder;
		} else { // create view holder, in case it doesn't exist
			holder	= new ViewHolder();
			// add the fields
			holder.nameView	= (TextView) rowView.findViewById(R.id.tv_row_geozone);
			holder.flagView = (NetworkImageView) rowView.findViewById(R.id.img_row_geozone);
			rowView.setTag(holder);
		}
		return holder;
	}
}
