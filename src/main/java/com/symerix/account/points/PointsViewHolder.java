/*
 * Holds one row's text views so the adapter finds them once per inflated row.
 */
package com.symerix.account.points;

import android.widget.TextView;

class PointsViewHolder {
    public TextView orderIdView;
    public TextView dateView;
    public TextView descriptionView;
    public TextView valueView;
    public TextView balanceView;
}
