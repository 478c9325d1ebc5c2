/*
 * Caches one section row's title, description and image views; it is stored as the row's tag.
 */
package com.symerix.sections;

import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

public class SectionViewHolder {
    public TextView titleView;

    public TextView descriptionView;

    public NetworkImageView imageView;
}
