/*
 * Caches a category row's title and arrow icon views, kept in the row's tag for reuse.
 */
package com.symerix.catalog.products.comparator;

import android.widget.ImageView;
import android.widget.TextView;

class CategoryHolder {
	final ComparatorAdapter adapter;
	
	TextView title;
	ImageView icon;
	
	CategoryHolder(ComparatorAdapter adapter) {
		this.adapter = adapter;
	}
}
