package com.symerix.catalog.products.product;

/**
 * One entry of the reviews attribute filter: the option name, its id as sent in the "attr"
 * parameter, and how many reviews it has. The spinner drop-down shows toString, the name with
 * the count.
 */
class AttributeItem {

	private final String name;
	private final String id;
	private final int count;

	AttributeItem(String name, String id, int count) {
		this.name = name;
		this.id = id;
		this.count = count;
	}

	public String getName() {
		return name;
	}

	public String getId() {
		return id;
	}

	public int getCount() {
		return count;
	}

	@Override
	public String toString() {
		return name + " (" + count + ")";
	}
}
