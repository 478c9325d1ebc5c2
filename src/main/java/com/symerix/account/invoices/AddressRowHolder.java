/*
 * Keeps the three text lines of an invoice-address row for reuse.
 */
package com.symerix.account.invoices;

import android.widget.TextView;

class AddressRowHolder {
    public TextView primaryText;
    public TextView secondaryText;
    public TextView tertiaryText;
}
