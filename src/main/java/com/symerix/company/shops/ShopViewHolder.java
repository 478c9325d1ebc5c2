/*
 * Caches the five text views of a shop row so they are found once per row.
 */
package com.symerix.company.shops;

import android.widget.TextView;

public class ShopViewHolder {
    public TextView nameView;
    public TextView addressLine1View;
    public TextView addressLine2View;
    public TextView telephoneView;
    public TextView distanceView;
}
