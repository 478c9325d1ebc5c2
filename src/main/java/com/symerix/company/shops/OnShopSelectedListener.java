/*
 * Callback that a host activity implements to learn which shop row was tapped.
 */
package com.symerix.company.shops;

public interface OnShopSelectedListener {
    void onShopSelected(ShopParser shop);
}
