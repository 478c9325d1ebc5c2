/*
 * Declares no methods; InvoiceAddressesFragment tries casting its attaching activity to it.
 */
package com.symerix.account.invoices;

interface AddressesHost {
}
