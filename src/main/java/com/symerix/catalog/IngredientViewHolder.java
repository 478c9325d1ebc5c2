/*
 * Keeps an ingredient row's title view in the row tag so it is looked up once per inflated row.
 */
package com.symerix.catalog;

import android.widget.TextView;

public class IngredientViewHolder {
  public TextView title;
}
