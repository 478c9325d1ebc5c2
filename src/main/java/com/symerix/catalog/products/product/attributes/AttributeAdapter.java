/*
 * Renders each Attribute of a list as a row with an icon, a title, batch and expiry text and an
 * optional quantity selector. getView reuses recycled row views and keeps their child views in an
 * AttributeRowHolder stored as the view tag. It then styles the row by availability, selection and
 * alert state. The checked list has one entry per item and records which rows have their selector
 * expanded, so the expand and collapse animations run only when the selection changes. Quantity
 * edits go up through the AttributeQuantityListener with the row position, and AttributeFragment
 * writes the value back into the shared list.
 */
package com.symerix.catalog.products.product.attributes;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.symerix.R;
import com.symerix.utils.animation.AnimationCallback;
import com.symerix.utils.animation.ViewAnimator;
import com.symerix.utils.font.TypefaceCache;
import com.symerix.utils.selectors.QuantityChangeListener;
import com.symerix.utils.selectors.QuantitySelectorLayout;

import java.util.ArrayList;
import java.util.List;

class AttributeAdapter extends ArrayAdapter<Attribute>{

    private final Context context;
    private final boolean showQuantity;

    /**
     * Receives (position, quantity) from the selector callback that getView binds on each row.
     */
    final AttributeQuantityListener quantityListener;

    // Whether the quantity selector of each row is currently expanded
    ArrayList<Boolean> checked;

    /**
     * checked is sized once from objects, so the backing list should keep its length while this
     * adapter uses it. sq decides whether the selected row may show the quantity selector.
     */
    public AttributeAdapter(Context c, int resource, List<Attribute> objects,
                            boolean sq, AttributeQuantityListener listener) {
        super(c, resource, objects);
        showQuantity = sq;
        context = c;

        quantityListener = listener;

        checked = new ArrayList<>();
        for(int i = 0; i < objects.size(); i++){
            checked.add(false);
        }
    }

    /**
     * Only a row that is unavailable and already has an alert registered is disabled, so ListView
     * delivers no click for it. An unavailable row without an alert stays clickable so the user
     * can register one.
     */
    @Override
    public boolean isEnabled(int position) {
        return !(getItem(position).isAlertRegistered() && !getItem(position).isAvailable());

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View v = inflateRow(convertView);

        AttributeRowHolder holder = getHolder(v);

        // The attribute comes from the same list the fragment passed in, so position also indexes
        // the fragment's attribute set.
        final Attribute attribute = getItem(position);

        holder.title.setText(attribute.getAttribute());
        holder.title.setTypeface(TypefaceCache.getTypeface("opensans_semibold.ttf", context), Typeface.NORMAL);

        holder.expiry.setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", context), Typeface.NORMAL);
        holder.batch.setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", context), Typeface.NORMAL);

        if(attribute.isAvailable()){
            holder.expiry.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_nano));
            holder.expiry.setTextColor(context.getResources().getColor(R.color.Black5));

            if (!showQuantity) {
                holder.quantitySelector.setVisibility(View.GONE);
            }

            // The default attribute is the selected one: it gets the active circle icon and, when
            // quantities are shown, an expanded selector.
            if(attribute.isDefault()){

                holder.icon.setImageResource(R.drawable.circle_flavor_active);

                if (showQuantity) {
                    holder.quantitySelector.setVisibility(View.VISIBLE);

                    if(!checked.get(position)){
                        // Expands the selector to its button size in pixels, passing 4 to
                        // ViewAnimator as given. checked becomes true only in the completion
                        // callback, so a row recorded as expanded is not animated again on later
                        // rebinds.
                        ViewAnimator.expandWithCallback(holder.quantitySelector, holder.quantitySelector.getButtonSizePx(), 4, new AnimationCallback() {
                            @Override
                            public void onAnimationDone() {
                                checked.set(position, true);
                            }
                        });
                    }
                }else{
                    holder.quantitySelector.setVisibility(View.GONE);
                }

            }else{
                holder.icon.setImageResource(R.drawable.circle_flavor);

                // A row recorded as expanded is made visible and then collapsed, so it animates
                // shut after another row becomes the default. A row never expanded simply stays
                // hidden.
                if(checked.get(position)){
                    holder.quantitySelector.setVisibility(View.VISIBLE);
                    ViewAnimator.collapseWithCallback(holder.quantitySelector, 4, new AnimationCallback() {
                        @Override
                        public void onAnimationDone() {
                            checked.set(position, false);
                        }
                    });
                }else{
                    holder.quantitySelector.setVisibility(View.GONE);
                }

            }

            // The selection and listener are set again on every bind, because a recycled row view
            // may last have shown another position.
            if (showQuantity) {
                holder.quantitySelector.setSelection(attribute.getQuantity());
                holder.quantitySelector.setSelectionChangeListener(new QuantityChangeListener() {
                    @Override
                    public void onQuantityChanged(int quantity) {
                        quantityListener.onQuantityChanged(position, quantity);
                    }
                });
            }

            holder.batch.setText(context.getResources().getString(R.string.product_info_batch) + ": " + attribute.getBatch());

            holder.expiry.setTextColor(context.getResources().getColor(R.color.Black4));
            holder.expiry.setText(context.getResources().getString(R.string.product_info_expiry_small) + ": " + attribute.getExpiry());
        }
        else{
            // Unavailable rows use a smaller expiry text, hide the selector and show the alert
            // state in place of batch and expiry data.
            holder.expiry.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_nano_micro));
            holder.quantitySelector.setVisibility(View.GONE);
            holder.batch.setText(context.getResources().getString(R.string.product_state_not_available));
            // With an alert registered the row shows the active checkbox. Because isEnabled
            // returns false for such a row, this is also the disabled look.
            if (attribute.isAlertRegistered()) {
                holder.icon.setImageResource(R.drawable.check_box_flavor_active);
                holder.expiry.setTextColor(context.getResources().getColor(R.color.Black5));
                holder.expiry.setText(context.getResources().getString(R.string.product_state_alert_registered));
                holder.expiry.setTextColor(context.getResources().getColor(R.color.Black4));
            }else {
                holder.icon.setImageResource(R.drawable.check_box_flavor);
                holder.expiry.setTextColor(context.getResources().getColor(R.color.Pink3));
                holder.expiry.setText(context.getResources().getString(R.string.product_state_alert_not_registered));
                holder.expiry.setTextColor(context.getResources().getColor(R.color.Pink1));
            }
        }

        if (attribute.getEta() != null && !attribute.getEta().matches("")) {
        }

        return v;
    }

    @NonNull
    private View inflateRow(View v) {
        if(v == null){
            v = ((LayoutInflater)getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.row_attribute_selection, null);
        }
        return v;
    }

    /**
     * Looks up the child views once per row view and keeps them in the tag, so later binds of a
     * recycled view skip findViewById.
     */
    private AttributeRowHolder getHolder(View v){

        AttributeRowHolder holder;
        Object tag = v.getTag();
        if(tag != null && tag instanceof AttributeRowHolder){
            holder = (AttributeRowHolder) tag;
        }else {
            holder = new AttributeRowHolder();
            holder.icon = (ImageView) v.findViewById(R.id.img_row_attr);
            holder.title = (TextView)v.findViewById(R.id.tv_row_attr_title);
            holder.expiry = (TextView)v.findViewById(R.id.tv_row_attr_expiry);
            holder.batch = (TextView)v.findViewById(R.id.tv_row_attr_batch);
            holder.quantitySelector = (QuantitySelectorLayout)v.findViewById(R.id.qsl_selection);

            v.setTag(holder);
        }

        return holder;
    }
}
