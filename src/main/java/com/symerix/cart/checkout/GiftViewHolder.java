/*
 * Caches one gift row's subviews so GiftListAdapter looks them up only once per row.
 */
package com.symerix.cart.checkout;

import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

class GiftViewHolder {
	
	public NetworkImageView image;
	public TextView name;
	public TextView presentation;
	public TextView points;
	public TextView price;
	public TextView description;

}
