/*
 * Binds OrderSummary items to list rows. getView reuses a recycled row or inflates a new one,
 * fetches the OrderRowHolder stored in the row's tag, and writes the order id, date, total and
 * status with their typefaces. The holder saves repeated findViewById calls on recycled rows.
 */
package com.symerix.account.orders;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.symerix.R;
import com.symerix.utils.font.TypefaceCache;

import java.util.List;

/**
 * List adapter for the account's orders. Each OrderSummary gets one row_order row.
 */
class OrderAdapter extends ArrayAdapter<OrderSummary> {

    /**
     * resource is passed to ArrayAdapter, but rows are inflated from row_order in createRowView.
     */
    public OrderAdapter(Context context, int resource, List<OrderSummary> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = createRowView(convertView);
        OrderRowHolder holder = getRowHolder(v);
        OrderSummary currentOrder = getItem(position);
        holder.orderIdText.setText(currentOrder.getOrderId());
        // Typefaces are set on every bind, not only when the row is created, so a recycled row
        // always gets the right font for each field. The total uses the medium weight and the
        // other fields use the roman one.
        holder.orderIdText.setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", this.getContext()), Typeface.NORMAL);
        holder.dateText.setText(currentOrder.getDate());
        holder.dateText.setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", this.getContext()), Typeface.NORMAL);
        holder.totalText.setText(currentOrder.getTotal());
        holder.totalText.setTypeface(TypefaceCache.getTypeface("helvetica_neue_medium.otf", this.getContext()), Typeface.NORMAL);
        holder.stateText.setText(currentOrder.getStatus());
        holder.stateText.setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", this.getContext()), Typeface.NORMAL);

        return v;
    }

    private View createRowView(View convertView) {
        // A non-null convertView is a row handed back by the list for reuse, and it keeps its tag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.row_order, null);
        }
        return convertView;
    }

    private OrderRowHolder getRowHolder(View v) {
        OrderRowHolder holder;
        Object tag = v.getTag();
        if (tag != null && tag instanceof OrderRowHolder) {
            //el Tag no es nulo, y es una instancia de OrderRowHolder
            //Eso quiere decir que es el mismo tipo de row, y por lo tanto el holder
            //puede ser reutilizado
            holder = (OrderRowHolder) tag;
        } else {
            // El row ha sido creado por primera vez
            holder = new OrderRowHolder();
            holder.orderIdText = (TextView) v.findViewById(R.id.tv_row_order_id);
            holder.dateText = (TextView) v.findViewById(R.id.tv_row_order_date);
            holder.totalText = (TextView) v.findViewById(R.id.tv_row_order_total);
            holder.stateText = (TextView) v.findViewById(R.id.tv_row_order_state);
            // Storing the holder in the tag is what lets the next reuse of this view take the
            // branch above.
            v.setTag(holder);
        }
        return holder;
    }
}
