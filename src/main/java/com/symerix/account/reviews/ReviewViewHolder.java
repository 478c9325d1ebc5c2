/*
 * Holds the five child views of a pending-review row so getView can skip repeated lookups.
 */
package com.symerix.account.reviews;

import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

class ReviewViewHolder {
    public NetworkImageView imageView;
    public TextView dateView;
    public TextView nameView;
    public TextView manufacturerView;
    public TextView presentationView;
}
