package com.symerix.account.addresses;

import android.widget.TextView;

/**
 * Holder class for the views of a row.
 */
class AddressViewHolder {

    /**
     * Filled once by AddressListAdapter and reused whenever the row is recycled.
     */
    public TextView nameView;
    public TextView addressView;
    public TextView addressLine2View;
    public TextView defaultView;

}
