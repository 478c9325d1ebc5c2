/*
 * Caches the name text and icon views of a shop-availability row for reuse.
 */
package com.symerix.company.shops;

import android.widget.ImageView;
import android.widget.TextView;

public class ShopAvailabilityViewHolder {
    public TextView nameView;
    public ImageView availabilityIcon;
}
