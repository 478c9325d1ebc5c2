/*
 * Fills each list row with one Address: a name line, up to two address lines and a default marker.
 * getView reuses the recycled row the list passes in, or inflates row_address through inflateRow.
 * viewHolderFor then finds the four TextViews once and keeps them in the row's tag, so later binds
 * skip the lookups. Each bind sets text, typeface and visibility every time, because a recycled
 * row still carries whatever the previous address left on it.
 */
package com.symerix.account.addresses;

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

class AddressListAdapter extends ArrayAdapter<Address> {
    /**
     * Kept only to resolve the default-marker strings; the rest of the class uses getContext()
     * from the superclass.
     */
    private final Context context;

    public AddressListAdapter(Context context, int layoutResourceId, List<Address> data) {
        super(context, layoutResourceId, data);
        this.context = context;
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        rowView = inflateRow (rowView);

        AddressViewHolder holder = viewHolderFor(rowView);

        Address address = getItem(position);

        // String concatenation turns a null name part into the text "null", so a null last name
        // shows as "<first> null".
        String fullName = address.getFirstName() + " " + address.getLastName();
        holder.nameView.setText(fullName);
        holder.nameView.setTypeface(TypefaceCache.getTypeface("helvetica_neue_medium.otf", getContext()), Typeface.NORMAL);

        holder.addressView.setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", getContext()), Typeface.NORMAL);
        holder.addressLine2View.setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", getContext()), Typeface.NORMAL);

        // matches("") is true only for the empty string, so a street made of spaces still shows
        // the line. When the line shows, it reads street, city and postcode, joined by comma and
        // space.
        if ((address.getStreet() != null) && (!address.getStreet().matches(""))) {
            holder.addressView.setVisibility(View.VISIBLE);
            holder.addressView.setText(
                    TextCase.capitalizeWords(address.getStreet()) + ", " +
                    TextCase.capitalizeWords(address.getCity()) + ", " +
                    address.getPostcode());
        }
        else {
            // GONE rather than INVISIBLE, so the row closes up instead of leaving a blank gap.
            holder.addressView.setVisibility(View.GONE);
        }

        // The second line depends on the region alone: the country is appended only when the
        // region is non-empty.
        if ((address.getRegion() != null) && (!address.getRegion().matches(""))) {
            holder.addressLine2View.setVisibility(View.VISIBLE);
            holder.addressLine2View.setText(
                    TextCase.capitalizeWords(address.getRegion()) + ", " +
                    TextCase.capitalizeWords(address.getCountry()));
        }
        else {
            holder.addressLine2View.setVisibility(View.GONE);
        }

        holder.defaultView.setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", getContext()), Typeface.NORMAL);
        if (address.isDefault()) {
            holder.defaultView.setVisibility(View.VISIBLE);
            // isValid(false) picks between the plain default label and the label that marks the
            // default address as incomplete.
            if (address.isValid(false)) {
                holder.defaultView.setText(context.getString(R.string.address_default));
            } else {
                holder.defaultView.setText(context.getString(R.string.address_default_incomplete));
            }
        }
        else {
            holder.defaultView.setVisibility(View.GONE);
        }

        return rowView;
    }

    private View inflateRow (View rowView) {
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A null parent means the layout params on the XML root are not applied to the
            // inflated row.
            rowView = inflater.inflate(R.layout.row_address, null);
        }
        return rowView;
    }

    private AddressViewHolder viewHolderFor (View rowView) {

        AddressViewHolder viewHolder;

        Object tag = rowView.getTag();
        // A row whose tag holds some other object gets a fresh holder, and its tag is overwritten.
        if(tag != null && tag instanceof AddressViewHolder) {
            viewHolder = (AddressViewHolder) tag;
        }
        else {
            viewHolder = new AddressViewHolder();
            viewHolder.nameView = (TextView) rowView.findViewById(R.id.tv_row_address_name);
            viewHolder.addressView = (TextView) rowView.findViewById(R.id.tv_row_address);
            viewHolder.addressLine2View = (TextView) rowView.findViewById(R.id.tv_row_address_b);
            viewHolder.defaultView = (TextView) rowView.findViewById(R.id.tv_row_address_is_default);

            rowView.setTag(viewHolder);
        }

        return viewHolder;
    }

} // class
