/*
 * Binds DrawerItem entries to rows of the main drawer list. Every row uses one layout that holds
 * both a header block and an element block, and only the block that matches the item's type is
 * shown. getView first gets a row view, reusing the one the list passes in. It then gets the
 * DrawerViewHolder cached in that view's tag, and only after that fills the holder's widgets from
 * the item at the given position.
 */
package com.symerix;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import java.util.List;

/**
 * Proveedor de datos para el drawer principal.
 *
 */
class DrawerAdapter extends ArrayAdapter<DrawerItem> {

    /**
     * The textViewResourceId goes to ArrayAdapter unchanged, but getView builds rows from its own
     * layout, not from this id.
     */
    public DrawerAdapter(Context context, int textViewResourceId, List<DrawerItem> objects) {
        super(context, textViewResourceId, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = inflateItemView(convertView);
        DrawerViewHolder holder = getHolder(view);
        DrawerItem item = getItem(position);

        // Tipo 0: cabecera
        if (item.getType() == 0) {
            // Both blocks are set on every call because a recycled row keeps the visibility its
            // previous item left.
            holder.headerLayout.setVisibility(View.VISIBLE);
            holder.elementLayout.setVisibility(View.GONE);

            holder.titleView.setText(item.getTitle());
            holder.titleView.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), 0, 0, 0);
            // The separator appears only for headers after the first two positions; for example, a
            // header at position 3 gets a separator and a header at position 0 does not.
            if (position > 1) {
                holder.separatorView.setVisibility(View.VISIBLE);
            } else {
                holder.separatorView.setVisibility(View.GONE);
            }
        } else {
            holder.headerLayout.setVisibility(View.GONE);
            holder.elementLayout.setVisibility(View.VISIBLE);
            holder.elementView.setText(item.getTitle());
            // A null subtitle hides the secondary text, so elements made without a subtitle show
            // only their title.
            if (item.getSubtitle() == null) {
                holder.selectionView.setVisibility(View.GONE);
            } else {
                holder.selectionView.setVisibility(View.VISIBLE);
                holder.selectionView.setText(item.getSubtitle());
            }
        }
        return view;
    }

    /**
     * Inflates drawer_item_main only when there is no view to recycle; otherwise it returns the
     * given view untouched.
     */
    private View inflateItemView(View view) {
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.drawer_item_main, null);
        }
        return (view);
    }

    private DrawerViewHolder getHolder(View view) {
        Object holder = view.getTag();
        DrawerViewHolder item;

        // A view with no DrawerViewHolder tag, such as a freshly inflated one, has its widgets
        // looked up once and stored in the tag, so later binds of the same view skip findViewById.
        if (holder == null || !(holder instanceof DrawerViewHolder)) {
            item = new DrawerViewHolder();
            item.headerLayout = (LinearLayout) view.findViewById(R.id.layout_drawer_main_header);
            item.elementLayout = (LinearLayout) view.findViewById(R.id.layout_drawer_main_element);
            item.titleView = (TextView) view.findViewById(R.id.tv_drawer_main_title);
            item.elementView = (TextView) view.findViewById(R.id.tv_drawer_main_element);
            item.selectionView = (TextView) view.findViewById(R.id.tv_drawer_main_selection);
            item.iconView = (NetworkImageView) view.findViewById(R.id.img_drawer_main_selection_icon);
            item.separatorView = view.findViewById(R.id.separator_drawer_main_element);
            view.setTag(item);
        } else {
            item = (DrawerViewHolder) holder;
        }
        return (item);
    }
}
