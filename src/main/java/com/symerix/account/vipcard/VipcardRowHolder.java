/*
 * Caches the five text views of one movement row, kept in the row view's tag.
 */
package com.symerix.account.vipcard;

import android.widget.TextView;

class VipcardRowHolder {
    public TextView orderId;
    public TextView orderDate;
    public TextView orderDescription;
    public TextView orderValue;
    public TextView orderBalance;
}
