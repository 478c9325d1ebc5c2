/*
 * Caches a geozone row's name and flag views, stored as the row's tag.
 */
package com.symerix.geozones;

import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

public class ViewHolder {
	public TextView nameView;
	public NetworkImageView flagView;
}
