/*
 * Caches one invoice row's child views, so InvoiceAdapter looks them up only once per inflated
 * row.
 */
package com.symerix.account.invoices;

import android.widget.ImageView;
import android.widget.TextView;

class InvoiceViewHolder {
    public TextView titleView;
    public TextView orderView;
    public TextView companyView;
    public TextView priceView;
    public TextView dateView;
    public ImageView downloadIcon;
}
