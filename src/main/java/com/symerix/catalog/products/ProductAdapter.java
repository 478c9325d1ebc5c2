/*
 * Binds each Product to a row view for a plain list, a grid or a ranked list, the style being
 * fixed by layoutMode when the adapter is built. getView first reuses or inflates a row through
 * inflateRow, then gets its cached child views through getHolder, which keeps a ProductViewHolder
 * in the view's tag, and then fills every field. Rows are recycled, so most optional views are
 * explicitly made visible or hidden on each call rather than only when they have content. Images
 * load through the Volley image loader from VolleySingleton, and fonts come from TypefaceCache.
 */
package com.symerix.catalog.products;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.symerix.R;
import com.symerix.utils.font.TypefaceCache;
import com.symerix.utils.text.TextCase;
import com.symerix.volley.VolleySingleton;

import java.util.List;

public class ProductAdapter extends ArrayAdapter<Product> {

    /**
     * Used for color resources and to reach the VolleySingleton image loader.
     */
    private final Context context;
    /**
     * Modes 0 and 2 inflate the same row layout and 1 the grid row layout; the three-argument
     * constructor leaves the mode at 0.
     */
    private int layoutMode = 0; // 0 = list item, 1 = grid item, 2 = ranked list item
    /**
     * Set by ProductListFragment before the adapter is attached; when true the category view shows
     * the manufacturer name instead of the category.
     */
    public boolean showNameOnly = false;

    //////////////////////////////////////////////////

    public ProductAdapter(Context context, int textViewResourceId, List<Product> objects) {
        super(context, textViewResourceId, objects);

        this.context = context;
    }

    //////////////////////////////////////////////////

    public ProductAdapter(Context context, int textViewResourceId, List<Product> objects, int mode) {
        super(context, textViewResourceId, objects);

        this.context = context;
        layoutMode = mode;
    }

    //////////////////////////////////////////////////

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is null or a recycled row; inflateRow returns a recycled row unchanged, so
        // it keeps the layout already inflated for this adapter's mode.
        convertView = inflateRow(convertView);
        ProductViewHolder holder = getHolder(convertView);
        Product product = getItem(position);

        if (layoutMode == 2) {
            // Ranking
            holder.rankingText.setVisibility(View.VISIBLE);
            holder.rankingText.setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", getContext()), Typeface
                    .NORMAL);
            // Ranks are 1-based: position 0 shows "1" in Pink2, and every later row uses Black5.
            holder.rankingText.setText(String.valueOf(position + 1));

            if (position == 0) {
                holder.rankingText.setTextColor(context.getResources().getColor(R.color.Pink2));
            } else {
                holder.rankingText.setTextColor(context.getResources().getColor(R.color.Black5));
            }
        } else {
            // Hidden in list and grid modes so the ranking slot takes no space.
            holder.rankingText.setVisibility(View.GONE);
        }

        // The name is capitalized again here, on top of the capitalization fromJson already
        // applied.
        holder.nameText.setText(TextCase.capitalizeWords(product.getName()));
        holder.nameText.setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", getContext()), Typeface.NORMAL);

        // Review mean is hidden when empty
        if (product.getReviewMean() != null && !product.getReviewMean().matches("")) {
            // The review value is shown only when it is non-empty, and hidden otherwise so a
            // recycled row loses the previous product's value.
            holder.reviewText.setVisibility(View.VISIBLE);
            holder.reviewText.setText(product.getReviewMean());
            holder.reviewText.setTypeface(TypefaceCache.getTypeface("opensans_light.ttf", getContext()), Typeface.NORMAL);

        } else {
            holder.reviewText.setVisibility(View.GONE);
        }

        // Image
        holder.imageView.setImageUrl(product.getImage(), VolleySingleton.getInstance(context).getImageLoader());
        // The default image is shown while the URL loads, and the error image if the load fails.
        holder.imageView.setDefaultImageResId(R.drawable.loading_img);
        holder.imageView.setErrorImageResId(R.drawable.loading_img_error);

        // Presentation
        holder.presentationText.setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", getContext()), Typeface
                .NORMAL);

        if (product.getPresentation() != null && !product.getPresentation().matches("")) {
            holder.presentationText.setVisibility(View.VISIBLE);
            holder.presentationText.setText(product.getPresentation());
        } else {
            // In the grid, INVISIBLE keeps the space the presentation takes inside the cell; in
            // list modes GONE collapses it.
            if (layoutMode == 1) {
                holder.presentationText.setVisibility(View.INVISIBLE);
            } else {
                holder.presentationText.setVisibility(View.GONE);
            }
        }

        // Manufacturer
        if (holder.manufacturerText.getVisibility() == View.VISIBLE) {
            // This method never changes the manufacturer view's visibility, so whether it gets
            // filled depends on how the inflated layout sets it.
            holder.manufacturerText.setText(product.getManufacturerName());
        }

        // Category
        if (showNameOnly) {
            // With showNameOnly the category slot shows the manufacturer name regardless of
            // category.
            holder.categoryText.setText(product.getManufacturerName()); // In filtered list category TextView is used to show Manufacturer name
        } else if (product.getCategory() != null && !product.getCategory().matches("")) {
            // A non-empty category is shown when showNameOnly is off.
            holder.categoryText.setText(product.getCategory());
        } else {
            // Without a category the manufacturer name fills the slot instead.
            holder.categoryText.setText(product.getManufacturerName());
        }

        holder.categoryText.setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", getContext()), Typeface.NORMAL);

        // Price
        holder.priceText.setText(product.getPrice());
        holder.priceText.setTypeface(TypefaceCache.getTypeface("helvetica_neue_medium.otf", getContext()), Typeface.NORMAL);

        // Old price
        if (product.getOldPrice() == null || product.getOldPrice().matches("") || product.getOldPrice().matches("null")
                || product.getOldPrice().equals(product.getPrice())) {
            // Hidden when empty, when it is the literal text "null" or when it equals the price;
            // for example price "5,00" with old price "5,00" hides it, while old price "7,00"
            // shows struck through.
            holder.oldPriceText.setVisibility(View.GONE);
        } else {
            holder.oldPriceText.setVisibility(View.VISIBLE);
            holder.oldPriceText.setText(product.getOldPrice());
            // OR-ing the flag keeps the view's other paint flags.
            holder.oldPriceText.setPaintFlags(holder.oldPriceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }

        // Campaign image
        if (product.getCampaignList() == null || product.getCampaignList().matches("") || product.getCampaignList().matches("null")
                || product.getCampaignGridImage() == null || product.getCampaignGridImage().matches("") || product.getCampaignGridImage()
                .matches("null")) {
            // The campaign image appears only when both the list and the grid campaign values are
            // present and not "null".
            holder.campaignImageView.setVisibility(View.GONE);
        } else {
            holder.campaignImageView.setVisibility(View.VISIBLE);

            // The URL depends on the mode: mode 0 loads the list campaign image and mode 1 the
            // grid campaign image.
            if (layoutMode == 0 && product.getCampaignList() != null && !product.getCampaignList().matches("null")) {
                holder.campaignImageView.setImageUrl(product.getCampaignList(), VolleySingleton.getInstance(context).getImageLoader());
            }

            if (layoutMode == 1 && product.getCampaignGridImage() != null && !product.getCampaignGridImage().matches("null")) {
                holder.campaignImageView.setImageUrl(product.getCampaignGridImage(), VolleySingleton.getInstance(context)
                        .getImageLoader());
            }
        }

        return convertView;
    }

    //////////////////////////////////////////////////

    private View inflateRow(View convertView) {
        // A layout is inflated only when there is no row to reuse; it is inflated with a null
        // parent.
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Use separate layouts
            if (layoutMode == 0 || layoutMode == 2) {
                convertView = vi.inflate(R.layout.row_simple_product, null);
            } else {
                // Grid layout
                convertView = vi.inflate(R.layout.gridrow_simple_product, null);
            }
        }

        return convertView;
    }

    //////////////////////////////////////////////////

    private ProductViewHolder getHolder(View convertView) {
        // The tag holds the ProductViewHolder stored the first time this row was bound.
        Object tag = convertView.getTag();
        ProductViewHolder productHolder;

        // A new holder is built when the tag is absent or holds some other type.
        if (tag == null || !(tag instanceof ProductViewHolder)) {
            // Create the holder
            productHolder = new ProductViewHolder();

            // Cache the views
            productHolder.rankingText = (TextView) convertView.findViewById(R.id.tv_simple_product_ranking);
            productHolder.nameText = (TextView) convertView.findViewById(R.id.tv_simple_product_name);
            productHolder.reviewText = (TextView) convertView.findViewById(R.id.tv_simple_product_rewiew_value);

            productHolder.imageView = (NetworkImageView) convertView.findViewById(R.id.img_simple_product_image);

            productHolder.presentationText = (TextView) convertView.findViewById(R.id.tv_simple_product_presentation);
            productHolder.manufacturerText = (TextView) convertView.findViewById(R.id.tv_simple_product_manufacturer);

            productHolder.manufacturerImageView = (NetworkImageView) convertView.findViewById(R.id.img_simple_product_manufacturer);

            productHolder.categoryText = (TextView) convertView.findViewById(R.id.tv_simple_product_category);
            productHolder.priceText = (TextView) convertView.findViewById(R.id.tv_simple_product_price);
            productHolder.oldPriceText = (TextView) convertView.findViewById(R.id.tv_simple_product_price_old);

            productHolder.campaignImageView = (NetworkImageView) convertView.findViewById(R.id.img_simple_product_campaign);

            // Storing the holder lets later reuses of this row skip the findViewById lookups.
            convertView.setTag(productHolder);
        } else {
            // A reused row keeps the views cached when it was first bound.
            productHolder = (ProductViewHolder) tag;
        }

        return productHolder;
    }

}
