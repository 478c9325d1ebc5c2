/*
 * Caches the five views of a product row so getView can skip findViewById on reuse.
 */
package com.symerix.account.orders;

import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

class OrderProductHolder {

    public TextView nameText;
    public NetworkImageView image;
    public TextView optionText;
    public TextView quantityText;
    public TextView priceText;

}
