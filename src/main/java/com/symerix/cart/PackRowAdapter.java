/*
 * Binds cart items to list rows that show an optional image, a capitalized name, the unit text and
 * an optional description. getView gets a row through getRowView, which reuses the recycled view
 * or inflates the pack row layout. It then calls getRowHolder, which caches the looked-up child
 * views in the row's tag so later bindings skip the findViewById calls.
 */
package com.symerix.cart;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.symerix.R;
import com.symerix.utils.text.TextCase;
import com.symerix.volley.VolleySingleton;

import java.util.List;

class PackRowAdapter extends ArrayAdapter<CartItem> {
    private final Context context;

    public PackRowAdapter(Context context, int resource, List<CartItem> objects) {
        super(context, resource, objects);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = getRowView(convertView);
        PackRowHolder rowHolder = getRowHolder(row);

        CartItem item = getItem(position);

        // Rows are recycled, so both branches set visibility explicitly; otherwise a row that once
        // hid its image would stay hidden for an item that has one.
        if (item.getImageUrl() == null || item.getImageUrl().matches("")) {
            rowHolder.image.setVisibility(View.GONE);
        }
        else {
            rowHolder.image.setVisibility(View.VISIBLE);
            rowHolder.image.setImageUrl(item.getImageUrl(), VolleySingleton.getInstance(context).getImageLoader());
            rowHolder.image.setDefaultImageResId(R.drawable.loading_img);
            rowHolder.image.setErrorImageResId(R.drawable.loading_img_error);
        }

        rowHolder.name.setText(TextCase.capitalizeWords(item.getName()));
        rowHolder.quantity.setText(item.getUnits());

        // A null or empty description collapses the view so it takes no space; the else branch
        // makes it visible again for recycled rows.
        if (item.getDescription() == null || item.getDescription().matches(""))
            rowHolder.description.setVisibility(View.GONE);
        else {
            rowHolder.description.setText(item.getDescription());
            rowHolder.description.setVisibility(View.VISIBLE);
        }
        return row;
    }

    private View getRowView(View row) {
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent; getView returns it and the ListView attaches it.
            row = inflater.inflate(R.layout.row_pack, null);
        }
        return row;
    }

    private PackRowHolder getRowHolder(View row) {
        Object tag = row.getTag();
        PackRowHolder rowHolder;
        // A tag holding a holder means an earlier call already set up this row.
        if (tag != null && tag instanceof PackRowHolder)
            rowHolder = (PackRowHolder)tag;
        else {
            rowHolder = new PackRowHolder();
            rowHolder.image = (NetworkImageView) row.findViewById(R.id.img_row_pack);
            rowHolder.name = (TextView) row.findViewById(R.id.tv_row_pack_product_name);
            rowHolder.quantity = (TextView) row.findViewById(R.id.tv_row_pack_quantity);
            rowHolder.description = (TextView) row.findViewById(R.id.tv_row_pack_product_desc);

            row.setTag(rowHolder);
        }

        return rowHolder;
    }

}
