/*
 * Binds a list of Section objects to row_section list rows, showing each section's name,
 * description and image. getView reuses a recycled row when one is given. It then takes the cached
 * SectionViewHolder from the row tag, or creates and stores one, and fills the three views. Images
 * load through the ImageLoader of the shared VolleySingleton.
 */
package com.symerix.sections;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.symerix.R;
import com.symerix.volley.VolleySingleton;

import java.util.List;

class SectionAdapter extends ArrayAdapter<Section> {

    private final Context context;

    /**
     * The resource id is handed to ArrayAdapter, but getView here inflates row_section itself.
     */
    public SectionAdapter(Context context, int resource, List<Section> values) {
        super(context, resource, values);

        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = inflateRow(convertView);
        SectionViewHolder holder = getViewHolder(row);

        Section item = getItem(position);

        holder.titleView.setText(item.getName());
        holder.descriptionView.setText(item.getDescription());
        // Setting the URL on a reused row switches it to this section's image through the shared
        // loader.
        holder.imageView.setImageUrl(item.getImageUrl(), VolleySingleton.getInstance(context).getImageLoader());

        return row;
    }

    private View inflateRow(View row) {
        View rowView = row;

        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The row is inflated without a parent, so the layout root's own layout parameters are
            // not applied.
            rowView = inflater.inflate(R.layout.row_section, null);
        }
        return rowView;
    }

    private SectionViewHolder getViewHolder(View rowView) {
        // holder pattern
        Object tag = rowView.getTag();
        SectionViewHolder holder;
        // A tag that is missing or of another type gets a fresh holder, so findViewById runs once
        // per inflated row rather than on every bind.
        if ((tag == null) || (!(tag instanceof SectionViewHolder))) {
            holder = new SectionViewHolder();
            holder.titleView =
                    (TextView) rowView.findViewById(R.id.tv_row_section_title);
            holder.descriptionView =
                    (TextView) rowView.findViewById(R.id.tv_row_section_desc);
            holder.imageView =
                    (NetworkImageView) rowView.findViewById(R.id.img_row_section);
            rowView.setTag(holder);

        } else {
            holder = (SectionViewHolder) tag;
        }
        return holder;
    }
}
