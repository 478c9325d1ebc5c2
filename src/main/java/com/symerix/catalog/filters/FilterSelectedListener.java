/*
 * Implemented by a host to learn which filter value was picked for a filter type.
 */
package com.symerix.catalog.filters;

public interface FilterSelectedListener {
    public void onFilterSelected(int filterType, String filterValue);
}
