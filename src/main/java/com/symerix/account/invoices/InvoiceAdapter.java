/*
 * Binds a list of Invoice objects to list rows. Each row view is inflated once from row_invoice
 * and reused when the list recycles it. A view holder kept in the row's tag caches the child
 * views, so later getView calls skip findViewById. getView fills the number, order line, name,
 * date and total from the item at the given position.
 */
package com.symerix.account.invoices;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.symerix.R;

import java.util.List;

class InvoiceAdapter extends ArrayAdapter<Invoice> {
    private final Context context;

    public InvoiceAdapter(Context context, int resource, List<Invoice> invoices) {
        super(context, resource, invoices);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = inflateRowIfNeeded(convertView);
        InvoiceViewHolder viewHolder = getViewHolder(rowView);
        Invoice invoice = getItem(position);

        viewHolder.titleView.setText(invoice.getNumber());
        // The order line is the localized prefix, a space, then the order value: a prefix P and
        // order 77 give "P 77".
        viewHolder.orderView.setText(context.getString(R.string.invoices_row_title_order)+" "+invoice.getOrder());
        viewHolder.companyView.setText(invoice.getName());
        viewHolder.dateView.setText(invoice.getDate());
        viewHolder.priceView.setText(invoice.getTotal());

        return rowView;
    }

    /**
     * Reuses the recycled row when the list passes one. Otherwise it inflates a new row with no
     * parent, so the layout params on the row's root element are not resolved against the list.
     */
    private View inflateRowIfNeeded(View convertView) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.row_invoice, null);
        }

        return convertView;
    }

    private InvoiceViewHolder getViewHolder(View rowView) {
        Object tag = rowView.getTag();
        InvoiceViewHolder viewHolder;

        // A row with no holder tag, such as a freshly inflated one, gets a holder built and
        // attached. Later calls on the same recycled row read that holder back instead of
        // searching the view tree again.
        if(tag == null || !(tag instanceof InvoiceViewHolder)) {
            viewHolder = new InvoiceViewHolder();
            viewHolder.titleView = (TextView) rowView.findViewById(R.id.tv_row_invoice);
            viewHolder.orderView = (TextView) rowView.findViewById(R.id.tv_row_invoice_order);
            viewHolder.companyView = (TextView) rowView.findViewById(R.id.tv_row_invoice_company);
            viewHolder.priceView = (TextView) rowView.findViewById(R.id.tv_row_invoice_price);
            viewHolder.dateView = (TextView) rowView.findViewById(R.id.tv_row_invoice_date);
            viewHolder.downloadIcon = (ImageView) rowView.findViewById(R.id.img_row_invoice_download);

            rowView.setTag(viewHolder);
        } else {
            viewHolder = (InvoiceViewHolder) tag;
        }

        return viewHolder;
    }
}
