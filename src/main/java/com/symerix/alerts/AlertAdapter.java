/*
 * Binds AlertItem objects to rows of the alerts list. It inflates row_alert when no recycled view
 * is given and stores an AlertRowHolder in the row's tag, so later binds skip the view lookups.
 * Each row shows the item's title and text, and its icon is chosen from the type number.
 */
package com.symerix.alerts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.symerix.R;

import java.util.List;

class AlertAdapter extends ArrayAdapter<AlertItem> {

    private final Context context;

    public AlertAdapter(Context context, int layoutResourceId, List<AlertItem> alert) {
        super(context, layoutResourceId, alert);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView = obtainRowView(convertView);
        AlertRowHolder holder = getHolder(rowView);
        AlertItem alert = getItem(position);

        holder.title.setText(alert.getTitle());
        holder.text.setText(alert.getText());

        // Icono según el tipo de alerta
        switch (alert.getType()) {
            case 0:
                holder.icon.setImageResource(R.drawable.alerta_email);
                break;
            case 1:
                holder.icon.setImageResource(R.drawable.alerta_telefono);
                break;
            case 2:
                holder.icon.setImageResource(R.drawable.alerta_direccion);
                break;
            case 3:
                holder.icon.setImageResource(R.drawable.alerta_cumpleanos);
                break;
            case 4:
                holder.icon.setImageResource(R.drawable.alerta_pin_tarjeta);
                break;
            default:
                break;
        }

        return rowView;
    }

    /**
     * Reuses the recycled view or inflates row_alert without attaching it to a parent.
     */
    private View obtainRowView(View layoutView) {

        View rowView;

        // Si el layout aún no es visible, lo inflamos
        if (layoutView == null) {
            LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            rowView = inflater.inflate(R.layout.row_alert, null);
        } else {
            rowView = layoutView;
        }

        return rowView;
    }

    private AlertRowHolder getHolder(View layoutView) {

        AlertRowHolder holder;

        // Recuperar el holder si el layout ya está creado, sino crear el holder para este layout
        Object tag = layoutView.getTag();
        // No tag, or a tag of another kind, means the row was just inflated, so its views are
        // looked up once and cached.
        if ((tag == null) || !(tag instanceof AlertRowHolder)) {

            holder = new AlertRowHolder();
            holder.icon = (ImageView) layoutView.findViewById(R.id.img_row_alert);
            holder.title = (TextView) layoutView.findViewById(R.id.tv_row_alert_title);
            holder.text = (TextView) layoutView.findViewById(R.id.tv_row_alert_text);

            layoutView.setTag(holder);

        } else {
            holder = (AlertRowHolder) tag;
        }

        return holder;
    }
}
