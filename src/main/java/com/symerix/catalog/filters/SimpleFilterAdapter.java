/*
 * Binds flattened filter rows to list item views, showing each row's product count and name, a
 * selection icon, and bold text for selected rows. Names are indented by depth. selectMatching
 * marks a row and the deeper rows that follow it, then asks the list to redraw. Row views are
 * reused through a ViewHolder kept in the view tag, and mode 1 adds level-based colours and text
 * sizes.
 */
package com.symerix.catalog.filters;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.symerix.R;

import java.util.List;

class SimpleFilterAdapter extends ArrayAdapter<FilterItem> {
    /**
     * Only the value 1 turns on the colour and size styling in getView; any other value leaves
     * those properties as the layout sets them.
     */
    private final int mode;
    private final Context context;

    public SimpleFilterAdapter(Context context, int resource, List<FilterItem> categoryTreeItems, int mode) {
        super(context, resource, categoryTreeItems);
        this.context = context;
        this.mode = mode;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A recycled view still carries its previous row's styling, so each property below is set
        // in both the selected and unselected cases.
        View rowView = obtainRowView(convertView);
        ViewHolder viewHolder = holderFor(rowView);

        FilterItem item = getItem(position);

        viewHolder.numberView.setText(String.valueOf(item.getProductCount()));

        // Bolden name and number if selected item
        if (item.isSelected()){
            viewHolder.selectedIcon.setVisibility(View.VISIBLE);
            viewHolder.numberView.setTypeface(null,Typeface.BOLD);
            viewHolder.nameView.setTypeface(null,Typeface.BOLD);
        }else{
            viewHolder.selectedIcon.setVisibility(View.INVISIBLE);
            viewHolder.numberView.setTypeface(null,Typeface.NORMAL);
            viewHolder.nameView.setTypeface(null,Typeface.NORMAL);
        }

        // Indent based on level.
        float scale = context.getResources().getDisplayMetrics().density;
        // Converts density-independent units to pixels, rounding to the nearest. At density 2.0
        // the vertical padding is (int)(5*2+0.5) = 10 px, and a level-2 row gets left padding
        // (int)((2*5+5)*2+0.5) = 30 px.
        int dpAsPixels = (int) (5*scale + 0.5f);
        int dpAsPixelsBasedOnLevel = (int) ((item.getLevel() * 5 + 5) * scale + 0.5f);
        viewHolder.nameView.setPadding(dpAsPixelsBasedOnLevel, dpAsPixels, 0, dpAsPixels);

        viewHolder.nameView.setText(item.getName());

        if (mode == 1) {

            // Colour and text size based on level.
            switch (item.getLevel()) {
                // Levels 0 and 1 share the small size and differ only in colour; every deeper
                // level falls to the default case with the nano size.
                case 0:
                    viewHolder.numberView.setTextColor(context.getResources().getColor(R.color.Pink1));
                    viewHolder.nameView.setTextColor(context.getResources().getColor(R.color.Pink1));
                    viewHolder.numberView.setTextSize(
                            TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_small));
                    viewHolder.nameView.setTextSize(
                            TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_small));
                    break;
                case 1:
                    viewHolder.numberView.setTextColor(context.getResources().getColor(R.color.Black4));
                    viewHolder.nameView.setTextColor(context.getResources().getColor(R.color.Black4));
                    viewHolder.numberView.setTextSize(
                            TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_small));
                    viewHolder.nameView.setTextSize(
                            TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_small));
                    break;
                default:
                    viewHolder.numberView.setTextColor(context.getResources().getColor(R.color.Black4));
                    viewHolder.nameView.setTextColor(context.getResources().getColor(R.color.Black4));
                    viewHolder.numberView.setTextSize(
                            TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_nano));
                    viewHolder.nameView.setTextSize(
                            TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_nano));
                    break;
            }
        }

        return rowView;
    }

    private View obtainRowView(View convertView){
        // reuse views
        if (convertView == null) {
            // Inflating with a null parent means layout_ attributes on the row layout's root are
            // ignored, and the list supplies its own layout parameters.
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // inflate the layout
            convertView = inflater.inflate(R.layout.row_simple_filter, null);
        }
        return convertView;
    }
    private ViewHolder holderFor(View rowView) {
        ViewHolder viewHolder;
        Object tag = rowView.getTag();
        /* Implement the ViewHolder pattern */
        if (tag != null && tag instanceof ViewHolder) {
            // A view this adapter has already set up carries its child views in the tag, so no
            // lookups run again.
            viewHolder = (ViewHolder) tag;
        } else {
            // First use of a freshly inflated row: the three child views are looked up once and
            // stored in the tag.
            viewHolder = new ViewHolder();
            viewHolder.nameView = (TextView) rowView.findViewById(R.id.tv_row_simple_filter_name);
            viewHolder.numberView = (TextView) rowView.findViewById(R.id.tv_row_simple_filter_number);
            viewHolder.selectedIcon = (ImageView) rowView.findViewById(R.id.img_row_simple_filter_selected);
            rowView.setTag(viewHolder);
        }
        return viewHolder;
    }

    /**
     * Relies on the depth-first order from FilterItem.parseTree. The matched row and each
     * following row with a greater level form its subtree and are selected; the first row at the
     * same or a shallower level ends the run and is cleared. Example with levels [0,1,2,1] and the
     * id at index 1: index 0 is cleared, indices 1 and 2 are selected, and index 3 is cleared and
     * stops the run. An id that matches no row clears every row.
     */
    public void selectMatching(String id){
        FilterItem item;
        boolean found = false;
        int topLvl = 0;

        for (int i = 0; i < getCount(); i++) {
            item = getItem(i);
            if(item.getId().equals(id)){
                item.setSelected(true);
                found = true;
                topLvl = item.getLevel();
            }else if(found){
                if(item.getLevel() > topLvl){
                    item.setSelected(true);
                }else{
                    item.setSelected(false);
                    found = false;
                }
            }else{
                item.setSelected(false);
            }
        }
        // Redraws so the icons and bold text follow the new flags.
        notifyDataSetChanged();
    }
}
