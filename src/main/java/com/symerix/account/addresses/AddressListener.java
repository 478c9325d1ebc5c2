/*
 * Callbacks for choosing an address and for asking for a reload.
 */
package com.symerix.account.addresses;

public interface AddressListener {
    void onAddressSelected(Address address);
    void onRefresh();
}
