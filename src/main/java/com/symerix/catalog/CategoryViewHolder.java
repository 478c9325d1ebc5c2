/*
 * Keeps a category row's title and icon views so they are looked up once per inflated row.
 */
package com.symerix.catalog;

import android.widget.ImageView;
import android.widget.TextView;

public class CategoryViewHolder {
  public TextView title;
  public ImageView icon;
}
