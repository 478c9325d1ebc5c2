/*
 * Caches one card row's child views so CardAdapter looks them up only once per row.
 */
package com.symerix.account.paytpvcards;

import android.widget.ImageView;
import android.widget.TextView;

class CardViewHolder {
	public ImageView typeImage;
	public TextView cardNameText;
	public TextView numberText;
	public TextView expiryText;
	public ImageView deleteButton;
}
