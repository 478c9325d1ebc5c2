/*
 * Holds the icon and two text views of one alert row, cached in its tag.
 */
package com.symerix.alerts;

import android.widget.ImageView;
import android.widget.TextView;

class AlertRowHolder {
    public ImageView icon;
    public TextView title;
    public TextView text;
}
