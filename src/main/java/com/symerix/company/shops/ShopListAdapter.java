/*
 * Renders ShopParser items as list rows showing the name, two address lines, the telephone and an
 * optional distance. A passed-in convertView is reused, and otherwise the row layout is inflated.
 * Its child views are cached in a ShopViewHolder kept as the row's tag.
 */
package com.symerix.company.shops;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.symerix.R;
import com.symerix.utils.text.TextCase;

import java.util.List;

class ShopListAdapter extends ArrayAdapter<ShopParser> {

    public ShopListAdapter(Context context, int textViewResourceId, List<ShopParser> shopsList) {
        super(context, textViewResourceId, shopsList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ShopViewHolder holder;

        // Inflate the view if it does not already exist
        View row = obtainView(convertView);

        // Reuse the ViewHolder to prevent calling findViewById() on each item
        holder = getHolder(row);

        // Populate the view with the shop data
        ShopParser shop = getItem(position);
        holder.nameView.setText(shop.getName());
        // With no address both lines are cleared explicitly, because a recycled row would
        // otherwise keep the previous shop's address.
        if(shop.getAddress() != null) {
            holder.addressLine1View.setText(TextCase.capitalizeWords(shop.getAddress().getStreet()));
            // The second line is the postcode, a dash, the city, then the region in parentheses:
            // postcode 28001 gives "28001 - City (Region)", with the city and region passed
            // through TextCase.capitalizeWords.
            String addressLine2 = shop.getAddress().getPostcode()+" - "+TextCase.capitalizeWords(shop.getAddress().getCity())+" ("+TextCase.capitalizeWords(shop.getAddress().getRegion())+")";
            holder.addressLine2View.setText(addressLine2);
        } else {
            holder.addressLine1View.setText("");
            holder.addressLine2View.setText("");
        }
        holder.telephoneView.setText(shop.getTelephone());
        if(shop.getDistance() != null) {
            // Visibility is reset to VISIBLE because a recycled row may have been hidden for an
            // earlier shop that had no distance.
            holder.distanceView.setVisibility(View.VISIBLE);
            // Value and units are joined with no space, so "1.5" and "km" show as "1.5km".
            holder.distanceView.setText(shop.getDistance()+shop.getDistanceUnits());
        } else {
            holder.distanceView.setVisibility(View.GONE);
        }

        return row;
    }

    private View obtainView(View convertView) {
        View row = convertView;
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.row_shop, null);
        }
        return row;
    }

    private ShopViewHolder getHolder(View row) {
        ShopViewHolder holder;
        // Only a tag of type ShopViewHolder is reused; anything else gets a new holder that
        // replaces the tag.
        Object tag = row.getTag();
        if (tag != null
                && tag instanceof ShopViewHolder) {
            holder = (ShopViewHolder) tag;
        } else {
            holder = new ShopViewHolder();
            holder.nameView = (TextView) row.findViewById(R.id.tv_row_shop_name);
            holder.addressLine1View = (TextView) row.findViewById(R.id.tv_row_shop_address_a);
            holder.addressLine2View = (TextView) row.findViewById(R.id.tv_row_shop_address_b);
            holder.telephoneView = (TextView) row.findViewById(R.id.tv_row_shop_telephone);
            holder.distanceView = (TextView) row.findViewById(R.id.tv_row_shop_distance);
            row.setTag(holder);
        }
        return holder;
    }
}
