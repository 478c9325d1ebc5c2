/*
 * Renders ReferralCustomer rows. getView recycles or inflates a row, takes its cached
 * ReferralViewHolder from the row tag and fills in the full name. It then either loads the profile
 * image through the shared Volley image loader or shows a colored initial badge. The badge color
 * comes from colorFor, which derives a stable soft shade from the customer's id and names, so the
 * same person keeps the same color across redraws. A blocked marker appears on each row that is
 * not both available and with orders.
 */
package com.symerix.account.referrals;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.symerix.R;
import com.symerix.utils.font.TypefaceCache;
import com.symerix.volley.CircularNetworkImageView;
import com.symerix.volley.VolleySingleton;

import java.util.List;

public class ReferralsAdapter extends ArrayAdapter<ReferralCustomer> {

    private final Context context;


    /**
     * Passes 0 as the layout because rows are inflated in createRowView.
     */
    public ReferralsAdapter(Context context, List<ReferralCustomer> objects) {
        super(context, 0, objects);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = createRowView(convertView);
        ReferralViewHolder viewHolder = getViewHolder(v);

        ReferralCustomer referral = getItem(position);

        // First and last name go into one view; a missing key shows as an empty part because
        // fromJson stores empty strings.
        viewHolder.nameView.setText(referral.getName() + " " + referral.getLastName());
        viewHolder.nameView.setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", getContext()), Typeface.NORMAL);


        // Empty text and the text "null" count as no image, since a JSON null reaches here as
        // "null" through optString.
        if (referral.getProfileImage() != null && !referral.getProfileImage().matches("") && !referral.getProfileImage().matches("null")) {

            // Both views' visibility is set in each branch because a recycled row may come from
            // the other case.
            viewHolder.initialView.setVisibility(View.GONE);
            viewHolder.imageView.setVisibility(View.VISIBLE);

            viewHolder.imageView.setImageUrl(
                    referral.getProfileImage(),
                    VolleySingleton.getInstance(context).getImageLoader()
            );

        } else {

            viewHolder.initialView.setVisibility(View.VISIBLE);
            viewHolder.imageView.setVisibility(View.GONE);

            // Requires a non-empty first name: substring(0, 1) throws on an empty string.
            viewHolder.initialView.setText(referral.getName().substring(0, 1).toUpperCase());

            //Color background
            GradientDrawable bgShape = (GradientDrawable) viewHolder.initialView.getBackground().mutate();
            // The background was mutated just above, so this color applies to this row only and
            // not to the drawable state shared with other rows built from the same resource.
            bgShape.setColor(colorFor(referral.getCustomerId(), referral.getName(), referral.getLastName()));
            bgShape.invalidateSelf();

        }


        // Both branches set visibility so a recycled row does not keep the previous customer's
        // marker.
        if (referral.isAvailable() && referral.hasOrders()) {
            viewHolder.blockedView.setVisibility(View.GONE);
        } else {
            viewHolder.blockedView.setVisibility(View.VISIBLE);
        }


        return v;
    }


    private View createRowView(View convertView) {

        View v = convertView;
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.row_referrals, null);
        }
        return v;
    }

    private ReferralViewHolder getViewHolder(View convertView) {


        ReferralViewHolder viewHolder;

        Object tag = convertView.getTag();
        if (tag != null && tag instanceof ReferralViewHolder) {

            viewHolder = (ReferralViewHolder) tag;

        } else {

            viewHolder = new ReferralViewHolder();

            viewHolder.nameView = (TextView) convertView.findViewById(R.id.tv_row_referral_name);

            viewHolder.lastNameView = (TextView) convertView.findViewById(R.id.tv_row_referral_lastname);

            viewHolder.initialView = (TextView) convertView.findViewById(R.id.tv_row_referral_initial);

            viewHolder.imageView = (CircularNetworkImageView) convertView.findViewById(R.id.img_row_referral);

            viewHolder.blockedView = (ImageView) convertView.findViewById(R.id.img_row_referral_blocked);

            convertView.setTag(viewHolder);

        }


        return viewHolder;
    }


    /**
     * Hashes the concatenated id and names and takes the hash's lowest three bytes as red, green
     * and blue, each averaged with 160 so every channel stays between 80 and 207. Example: a low
     * byte of 0x40 gives (64 + 160) / 2 = 112 for red. Null arguments concatenate as the text
     * "null", so the call does not throw.
     */
    public static int colorFor(String id, String name, String lastname) {

        String infoCode = id + name + lastname;

        int code = infoCode.hashCode();

        int red = ((code & 0xFF) + 160) / 2;
        // The sign-extending shift of a negative hash does not matter because each channel is
        // masked to one byte.
        code >>= 8;
        int green = ((code & 0xFF) + 160) / 2;
        code >>= 8;
        int blue = ((code & 0xFF) + 160) / 2;
        return Color.rgb(red, green, blue);

    }


}
