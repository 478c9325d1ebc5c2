/*
 * Renders each Shop as a list row with its name and an icon that shows whether it is available.
 * getView reuses the row the list hands back when there is one and inflates a new one otherwise.
 * The row's child views are kept in a holder stored as the view tag, so they are looked up only
 * once per row.
 */
package com.symerix.company.shops;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.symerix.R;

import java.util.List;

class ShopAvailabilityAdapter extends ArrayAdapter<Shop> {

    public ShopAvailabilityAdapter(Context context, int textViewResourceId, List<Shop> shopsList) {
        super(context, textViewResourceId, shopsList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ShopAvailabilityViewHolder holder;

        // Inflate the view if it does not already exist
        View row = obtainView(convertView);

        // Reuse the ViewHolder to prevent calling findViewById() on each item
        holder = getHolder(row);

        // Populate the view with the shop data
        Shop shop = getItem(position);
        holder.nameView.setText(shop.getName());
        // Both branches set the icon, because a recycled row still shows the icon of the shop it
        // held before.
        if(shop.isAvailable()) {
            holder.availabilityIcon.setImageResource(R.drawable.check_pequeno_tiendas);
        } else {
            holder.availabilityIcon.setImageResource(R.drawable.no_disponible_tiendas);
        }

        return row;
    }

    private View obtainView(View convertView) {
        View row = convertView;
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.row_shop_availability, null);
        }
        return row;
    }

    private ShopAvailabilityViewHolder getHolder(View row) {
        ShopAvailabilityViewHolder holder;
        // A freshly inflated row has no tag, so the first call builds and attaches the holder, and
        // later calls on the same row reuse it.
        Object tag = row.getTag();
        if (tag != null
                && tag instanceof ShopAvailabilityViewHolder) {
            holder = (ShopAvailabilityViewHolder) tag;
        } else {
            holder = new ShopAvailabilityViewHolder();
            holder.nameView = (TextView) row.findViewById(R.id.row_tv_shop_av);
            holder.availabilityIcon = (ImageView) row.findViewById(R.id.row_img_shop_av);
            row.setTag(holder);
        }
        return holder;
    }
}
