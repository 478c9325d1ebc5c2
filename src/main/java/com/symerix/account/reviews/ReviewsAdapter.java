/*
 * Renders each pending ProductReviews item as a row showing the product image, review date, name,
 * manufacturer and a presentation line. getView reuses a recycled row when one is given. It keeps
 * that row's child views in a ReviewViewHolder stored as the view's tag, then fills every field
 * from the item's product and attributes.
 */
package com.symerix.account.reviews;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.symerix.R;
import com.symerix.utils.font.TypefaceCache;
import com.symerix.utils.reviews.ProductReviews;
import com.symerix.utils.text.TextCase;
import com.symerix.volley.VolleySingleton;

import java.util.List;

class ReviewsAdapter extends ArrayAdapter<ProductReviews> {
    private final Context context;

    public ReviewsAdapter(Context context, int resource, List<ProductReviews> objects) {
        super(context, resource, objects);
        this.context = context;
    }

    /**
     * Every field is set on each call, because a recycled row still shows the values of the item
     * it last displayed.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = inflateRow(convertView);

        // Obtengo el holder del listado
        ReviewViewHolder holder = getViewHolder(view);

        ProductReviews item = getItem(position);

        // Información
        holder.nameView.setText(TextCase.capitalizeWords(item.getProduct().getName()));
        holder.nameView.setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", getContext()), Typeface.NORMAL);

        // The image loads asynchronously through the shared Volley ImageLoader; a placeholder and
        // an error image are set for the loading and failure states.
        holder.imageView.setImageUrl(item.getProduct().getImage(), VolleySingleton.getInstance(context).getImageLoader());
        holder.imageView.setDefaultImageResId(R.drawable.loading_img);
        holder.imageView.setErrorImageResId(R.drawable.loading_img_error);

        holder.dateView.setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", context), Typeface.NORMAL);
        holder.dateView.setText(item.getDate());

        // The presentation line joins the first attribute's option value and the product
        // presentation with " - ". For example, option "500 ml" with presentation "Bottle" gives
        // "500 ml - Bottle". An option that is null or the text "null" gives just "Bottle", and an
        // empty or "null" presentation leaves only the option.
        String presentationText = "";
        boolean firstAtributeAdded = false;
        if (item.getAttributes() != null && item.getAttributes().size() > 0) {
            String firstAtribute = item.getAttributes().get(0).getOptionValue();
            // matches takes a regex that must cover the whole string, so this works as an exact
            // comparison with the text "null".
            if (firstAtribute != null && !firstAtribute.matches("null")) {
                presentationText = firstAtribute;
                firstAtributeAdded = true;
            }
        }
        if (item.getProduct().getPresentation() != null
                && !item.getProduct().getPresentation().matches("")
                && !item.getProduct().getPresentation().matches("null")) {
            if (firstAtributeAdded) {
                presentationText = presentationText + " - ";
            }
            presentationText = presentationText + item.getProduct().getPresentation();
        }

        holder.presentationView.setText(presentationText);
        holder.presentationView.setTypeface(TypefaceCache.getTypeface(
                "helvetica_neue_roman.otf", getContext()), Typeface.NORMAL);

        holder.manufacturerView.setText(item.getProduct().getManufacturerName());
        holder.manufacturerView.setTypeface(TypefaceCache.getTypeface(
                "helvetica_neue_roman.otf", getContext()), Typeface.NORMAL);

        return view;
    }

    // Inflado de vista
    private View inflateRow(View view) {
        // Inflates only when no recycled row is supplied; otherwise the given view is returned
        // unchanged.
        if (view == null) {
            final LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.row_user_pending_review, null);
        }
        return view;
    }

    // Holder con los elementos del listado
    private ReviewViewHolder getViewHolder(View view) {
        // A missing tag, or a tag of another type, leads to a new holder; its views are looked up
        // once and stored on the row.
        ReviewViewHolder holder = (view.getTag() != null && view.getTag() instanceof ReviewViewHolder)
                ? (ReviewViewHolder) view.getTag() : null;

        if (holder == null) {
            holder = new ReviewViewHolder();
            holder.imageView = (NetworkImageView) view.findViewById(R.id.img_row_pending_review);
            holder.dateView = (TextView) view.findViewById(R.id.tv_row_pending_review_date);
            holder.nameView = (TextView) view.findViewById(R.id.tv_row_pending_review_name);
            holder.manufacturerView = (TextView) view.findViewById(R.id.tv_row_pending_review_manufacturer);
            holder.presentationView = (TextView) view.findViewById(R.id.tv_row_pending_review_presentation);
            view.setTag(holder);
        }

        return holder;
    }
}
