/*
 * Binds PointsEntry items to points-history rows. getView reuses or inflates a row, takes its
 * holder of text views from the row's tag, then writes the date, capitalized description, signed
 * value and balance with fixed typefaces. createRowView and getViewHolder together form the
 * view-holder pattern, so findViewById runs once per inflated row rather than on every scroll.
 */
package com.symerix.account.points;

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

public class PointsAdapter extends ArrayAdapter<PointsEntry> {

    private final Context context;

    /**
     * The layout id goes to ArrayAdapter, but getView does its own inflation with the points row
     * layout, so callers may pass 0.
     */
    public PointsAdapter(Context context, int itemLayoutResource, List<PointsEntry> objects) {
        super(context, itemLayoutResource, objects);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = createRowView(convertView);
        PointsViewHolder viewHolder = getViewHolder(v);

        PointsEntry entry = getItem(position);

        viewHolder.dateView.setText(entry.getDate());
        viewHolder.dateView.setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", getContext()), Typeface.NORMAL);
        viewHolder.descriptionView.setText(TextCase.capitalizeWords(entry.getDescription()));
        viewHolder.descriptionView.setTypeface(TypefaceCache.getTypeface("helvetica_neue_medium.otf", getContext()), Typeface.NORMAL);
        viewHolder.valueView.setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", getContext()), Typeface.NORMAL);
        // Adds an explicit plus to credits: value "50" shows "+50" while "-20" is shown as is; a
        // dash anywhere counts as negative, and an empty value shows just "+".
        if (entry.getValue().contains("-")) {
            viewHolder.valueView.setText(entry.getValue());
        } else {
            viewHolder.valueView.setText("+" + entry.getValue());
        }
        viewHolder.balanceView.setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", getContext()), Typeface.NORMAL);
        viewHolder.balanceView.setText(context.getString(R.string.points_total) + ": " + entry.getBalance());


        return v;
    }


    private View createRowView(View convertView) {

        View v = convertView;
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so the root's XML layout parameters are not resolved
            // against the list.
            v = inflater.inflate(R.layout.row_points_update, null);
        }
        return v;
    }

    private PointsViewHolder getViewHolder(View convertView) {


        PointsViewHolder viewHolder;

        Object tag = convertView.getTag();
        // A recycled row already carries its holder in its tag; only a freshly inflated row pays
        // for the lookups.
        if (tag != null && tag instanceof PointsViewHolder) {

            viewHolder = (PointsViewHolder) tag;

        } else {

            viewHolder = new PointsViewHolder();

            viewHolder.orderIdView = (TextView) convertView.findViewById(R.id.tv_row_points_order_id);

            viewHolder.dateView = (TextView) convertView.findViewById(R.id.tv_row_points_order_date);

            viewHolder.descriptionView = (TextView) convertView.findViewById(R.id.tv_row_points_order_description);

            viewHolder.valueView = (TextView) convertView.findViewById(R.id.tv_row_points_order);

            viewHolder.balanceView = (TextView) convertView.findViewById(R.id.tv_row_points_order_balance);


            // Storing the holder on the row lets later getView calls on the same recycled view
            // skip the lookups.
            convertView.setTag(viewHolder);
        }


        return viewHolder;
    }

}
