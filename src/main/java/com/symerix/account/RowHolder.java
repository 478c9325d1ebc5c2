/*
 * Caches the three child views of one account row so they are looked up only once.
 */
package com.symerix.account;

import android.widget.ImageView;
import android.widget.TextView;

public class RowHolder {
    public TextView titleView;
    public TextView badgeView;
    public ImageView iconView;
}
