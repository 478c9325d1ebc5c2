/*
 * Caches an order row's four text views for reuse by OrderAdapter.
 */
package com.symerix.account.orders;

import android.widget.TextView;

class OrderRowHolder {
    public TextView orderIdText;
    public TextView dateText;
    public TextView totalText;
    public TextView stateText;
}
