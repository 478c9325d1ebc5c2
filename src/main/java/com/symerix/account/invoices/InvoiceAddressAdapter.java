/*
 * Renders Address objects as three-line rows in the invoice addresses list. It recycles row views
 * and keeps their text views in an AddressRowHolder stored as the view's tag.
 * InvoiceAddressesFragment builds a new one of these adapters on every load.
 */
package com.symerix.account.invoices;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.symerix.R;
import com.symerix.account.addresses.Address;

import java.util.List;

class InvoiceAddressAdapter extends ArrayAdapter<Address> {

    public InvoiceAddressAdapter(Context context, int resource, List<Address> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView = obtainRowView(convertView);
        AddressRowHolder holder = getRowHolder(itemView);
        Address address = getItem(position);
        // Fields are joined as given, so a null getter result shows as "null"; for example company
        // "Shop" with VAT "B123" gives "Shop (B123)".
        holder.primaryText.setText(address.getCompanyName() + " (" + address.getVatNumber() + ")");
        holder.secondaryText.setText(address.getStreet() + ", " + address.getPostcode());
        holder.tertiaryText.setText(address.getRegion() + " - " + address.getCountry());
        return itemView;
    }//getView

    private View obtainRowView(View itemView) {
        if (null == itemView) {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A null parent means the root layout parameters of row_invoices_address are not
            // applied.
            itemView = inflater.inflate(R.layout.row_invoices_address, null);
        }
        return itemView;
    }

    private AddressRowHolder getRowHolder(View itemView) {
        AddressRowHolder holder;
        Object tag = itemView.getTag(); // the holder is set as the tag
        // A recycled row keeps its holder; a fresh row, or one tagged with another type, gets a
        // new holder set as its tag.
        if (null != tag && tag instanceof AddressRowHolder) {
            holder = (AddressRowHolder) tag;
        } else {
            holder = new AddressRowHolder();
            holder.primaryText = (TextView) itemView.findViewById(R.id.tv_row_invoices_address_text_a);
            holder.secondaryText = (TextView) itemView.findViewById(R.id.tv_row_invoices_address_text_b);
            holder.tertiaryText = (TextView) itemView.findViewById(R.id.tv_row_invoices_address_text_c);
            itemView.setTag(holder);
        }
        return holder;
    }

}
