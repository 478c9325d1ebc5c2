/*
 * Value holder pairing a category name with its list of comparator rows, shown as one expandable
 * group.
 */
package com.symerix.catalog.products.comparator;

import java.util.ArrayList;

class Category{
	private String name;
	private ArrayList<ComparatorRow> items;

	public Category(String name, ArrayList<ComparatorRow> items){
		this.name = name;
		this.items = items;
	}
	
	public String getName() {
		return name;
	}

	public ArrayList<ComparatorRow> getItems() {
		return items;
	}
}
