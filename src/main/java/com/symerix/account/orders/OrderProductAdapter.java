/*
 * Renders an order's products in a list, one row_order_product row each, using the same recycling
 * and tag-held holder pattern as the orders list. getView fills in the name passed through
 * TextCase.capitalizeWords and an image loaded through Volley. It also sets an optional options
 * line, the quantity with its localized label, and the price followed by the currency given to
 * setCurrency.
 */
package com.symerix.account.orders;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.symerix.R;
import com.symerix.utils.font.TypefaceCache;
import com.symerix.utils.text.TextCase;
import com.symerix.volley.VolleySingleton;

import java.util.List;

class OrderProductAdapter extends ArrayAdapter<OrderProduct> {
    private final Context context;
    /**
     * Appended directly after each price with no separator; for example, price "12.50" and
     * currency "€" give "12.50€". It stays empty until setCurrency is called, and setCurrency does
     * not refresh the list, so it should be called before the rows are bound.
     */
    private String currency = "";

    public OrderProductAdapter(Context context, int resource, List<OrderProduct> objects) {
        super(context, resource, objects);
        this.context = context;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = createRowView(convertView);
        OrderProductHolder holder = getRowHolder(v);

        OrderProduct currentProduct = getItem(position);

        holder.nameText.setText(TextCase.capitalizeWords(currentProduct.getName()));
        holder.nameText.setTypeface(TypefaceCache.getTypeface("opensans_semibold.ttf", this.getContext()), Typeface.NORMAL);

        // The image loader comes from the shared Volley instance. The default image shows while
        // the request loads, and the error image shows if it fails.
        ImageLoader imageLoader = VolleySingleton.getInstance(context).getImageLoader();
        holder.image.setImageUrl(currentProduct.getImage(), imageLoader);
        holder.image.setDefaultImageResId(R.drawable.loading_img);
        holder.image.setErrorImageResId(R.drawable.loading_img_error);

        // trim().matches("") is true only for an empty or all-whitespace string, so such options
        // hide the line. Both branches set visibility because a recycled row may still carry the
        // state of the product it showed before.
        if (currentProduct.getOptions() != null && !currentProduct.getOptions().trim().matches("")) {
            holder.optionText.setVisibility(TextView.VISIBLE);
            holder.optionText.setText(currentProduct.getOptions());
            holder.optionText.setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", this.getContext()), Typeface.NORMAL);
        } else {
            holder.optionText.setVisibility(TextView.GONE);
        }

        // The label string and the quantity are joined with a single space.
        holder.quantityText.setText(context.getString(R.string.order_product_quantity) + " " + currentProduct.getQuantity());
        holder.quantityText.setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", this.getContext()), Typeface.NORMAL);

        holder.priceText.setText(currentProduct.getPrice() + currency);
        holder.priceText.setTypeface(TypefaceCache.getTypeface("helvetica_neue_medium.otf", this.getContext()), Typeface.NORMAL);
        return v;
    }

    private View createRowView(View convertView) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.row_order_product, null);
        }
        return convertView;
    }

    private OrderProductHolder getRowHolder(View v) {
        OrderProductHolder holder;
        Object tag = v.getTag();
        if (tag != null && tag instanceof OrderProductHolder) {
            //el Tag no es nulo, y es una instancia de OrderProductHolder
            //Eso quiere decir que es el mismo tipo de row, y por lo tanto el holder
            //puede ser reutilizado
            holder = (OrderProductHolder) tag;
        } else {
            // El row ha sido creado por primera vez
            holder = new OrderProductHolder();
            holder.nameText = (TextView) v.findViewById(R.id.tv_order_product_name);
            holder.image = (NetworkImageView) v.findViewById(R.id.img_order_product);
            holder.optionText = (TextView) v.findViewById(R.id.tv_order_product_option);
            holder.quantityText = (TextView) v.findViewById(R.id.tv_order_product_quantity);
            holder.priceText = (TextView) v.findViewById(R.id.tv_order_product_price);
            v.setTag(holder);
        }
        return holder;
    }

    /**
     * Every row reports itself as enabled, so any product row can be clicked or selected.
     */
    @Override
    public boolean isEnabled(int position) {
        return true;
    }


}
