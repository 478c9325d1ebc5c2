/*
 * Caches a comparison row's title, two value views and background layout, kept in the row's tag
 * for reuse.
 */
package com.symerix.catalog.products.comparator;

import android.widget.LinearLayout;
import android.widget.TextView;

class ComparisonItemHolder {
	final ComparatorAdapter adapter;
	
	TextView title;
	TextView value1;
	TextView value2;
	LinearLayout layout;
	
	ComparisonItemHolder(ComparatorAdapter adapter) {
		this.adapter = adapter;
	}
}
