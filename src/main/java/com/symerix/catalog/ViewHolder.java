/*
 * Caches a row's name and image views in the row's tag.
 */
package com.symerix.catalog;

import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

public class ViewHolder {
	public TextView nameView;
	public NetworkImageView imageView;
}
