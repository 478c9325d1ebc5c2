package com.symerix;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

/**
 * Contendor de las vistas de un elemento del drawer principal
 *
 */
class DrawerViewHolder {
    /**
     * Filled once per row view by DrawerAdapter and stored as that view's tag.
     */
    public LinearLayout headerLayout;
    public LinearLayout elementLayout;
    public TextView titleView;
    public TextView elementView;
    public TextView selectionView;
    public NetworkImageView iconView;
    public View separatorView;
}
