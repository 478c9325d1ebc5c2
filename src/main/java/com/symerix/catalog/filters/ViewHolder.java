/*
 * Holds one filter row's name, count and selection icon views for reuse.
 */
package com.symerix.catalog.filters;

import android.widget.ImageView;
import android.widget.TextView;

public class ViewHolder {
    public TextView nameView;
    public TextView numberView;
    public ImageView selectedIcon;
}
