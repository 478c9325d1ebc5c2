package com.symerix.catalog.products.comparator;

import java.util.ArrayList;

/**
 * One comparison row: its title, its type (0 normal, 1 bold, 2 italic sub-row) and one value per
 * product column. The values list is stored by reference and edited in place.
 */
class ComparatorRow {
	private final int type;
	private final String title;
	private final ArrayList<String> values;

	public ComparatorRow(int type, String title, ArrayList<String> values) {
		this.type = type;
		this.title = title;
		this.values = values;
	}

	public int getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public ArrayList<String> getValues() {
		return values;
	}
}
