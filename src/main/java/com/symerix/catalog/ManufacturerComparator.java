/*
 * Orders manufacturers by name with String.compareTo, which is case-sensitive, so "Zeta" sorts
 * before "acme" because uppercase letters have lower code units.
 */
package com.symerix.catalog;

import java.util.Comparator;

class ManufacturerComparator implements Comparator {
	final ManufacturersFragment fragment;
	
	ManufacturerComparator(ManufacturersFragment frag) {
		fragment = frag;
	}
	
	@Override
	public int compare(Object o1, Object o2) {
		return compareByName((Manufacturer)o1, (Manufacturer)o2);
	}
	
	public int compareByName(Manufacturer man1, Manufacturer man2) {
		return man1.getName().compareTo(man2.getName());
	}
}
