/*
 * Binds each VipcardEntry to a row of the VIP card movement list. Row views are recycled, and
 * their TextViews are cached in a VipcardRowHolder stored as the view's tag. getView first gets or
 * inflates the row, then gets or builds its holder. It then writes the order reference, date,
 * capitalized description, signed value and running balance, each with its font.
 */
package com.symerix.account.vipcard;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.symerix.R;
import com.symerix.utils.font.TypefaceCache;
import com.symerix.utils.text.TextCase;

import java.util.List;

public class VipcardAdapter extends ArrayAdapter<VipcardEntry> {

    private final Context context;

    /**
     * layoutResourceId is handed to ArrayAdapter, but getView never uses it and inflates
     * row_vipcard_update itself, so callers pass 0.
     */
    public VipcardAdapter(Context context, int layoutResourceId, List<VipcardEntry> data) {

        super(context, layoutResourceId, data);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView = obtainRowView(convertView);
        VipcardRowHolder holder = getHolder(rowView);

        VipcardEntry vipcardEntry = getItem(position);

        // Poner el id del pedido
        String idOrder = vipcardEntry.getReference();
        // Only null and the text "null" produce "-"; an empty reference still gets the title
        // prefix with nothing after it.
        if (idOrder != null && !idOrder.matches("null")) {
            holder.orderId.setText(context.getString(R.string.order_row_title) + idOrder);
        } else {
            holder.orderId.setText("-");
        }

        // Poner la fecha
        holder.orderDate.setText(vipcardEntry.getDate());
        holder.orderDate.setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", getContext()), Typeface.NORMAL);

        holder.orderDescription.setText(TextCase.capitalizeWords(vipcardEntry.getDescription()));
        holder.orderDescription.setTypeface(TypefaceCache.getTypeface("helvetica_neue_medium.otf", getContext()), Typeface.NORMAL);

        // Añadir el signo "+" si el valor del movimiento es positivo
        if(vipcardEntry.getValue().contains("-")) {
            holder.orderValue.setText(vipcardEntry.getValue());
        } else {
            holder.orderValue.setText("+" + vipcardEntry.getValue());
        }
        holder.orderValue.setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", getContext()), Typeface.NORMAL);

        holder.orderBalance.setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", getContext()), Typeface.NORMAL);
        holder.orderBalance.setText(vipcardEntry.getBalance());

        return rowView;
    }

    /**
     * Reuses the recycled view when the list supplies one; otherwise it inflates a new row without
     * attaching it to a parent.
     */
    private View obtainRowView(View layoutView) {

        View rowView;

        // Si el layout aún no es visible, lo inflamos
        if (layoutView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            rowView = inflater.inflate(R.layout.row_vipcard_update, null);
        } else {
            rowView = layoutView;
        }

        return rowView;
    }

    /**
     * Looking the views up once per inflated row and keeping them in the tag avoids repeated
     * findViewById calls while scrolling; a missing tag, or a tag of another type, gets a fresh
     * holder.
     */
    private VipcardRowHolder getHolder(View layoutView) {

        VipcardRowHolder holder;

        // Recuperar el holder si el layout ya está creado, sino crear el holder para este layout
        Object tag = layoutView.getTag();
        if (tag == null || !(tag instanceof VipcardRowHolder)) {

            holder = new VipcardRowHolder();
            holder.orderId = (TextView) layoutView.findViewById(R.id.tv_row_vipcard_order_id);
            holder.orderDate = (TextView) layoutView.findViewById(R.id.tv_row_vipcard_order_date);
            holder.orderDescription = (TextView) layoutView.findViewById(R.id.tv_row_vipcard_order_description);
            holder.orderValue = (TextView) layoutView.findViewById(R.id.tv_row_vipcard_order);
            holder.orderBalance = (TextView) layoutView.findViewById(R.id.tv_row_vipcard_order_balance);

            layoutView.setTag(holder);

        } else {
            holder = (VipcardRowHolder) tag;
        }

        return holder;
    }
}
