/*
 * Holds the four child views of a pack row, cached as the row's tag.
 */
package com.symerix.cart;

import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

class PackRowHolder {
    public NetworkImageView image;
    public TextView name;
    public TextView quantity;
    public TextView description;
}
