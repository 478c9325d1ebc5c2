/*
 * Binds CartItem objects to row_cart rows for a list. getView reuses a recycled row through
 * obtainView, gets or creates the cached CartItemViewHolder stored as the row's tag through
 * getViewHolder, then fills name, image, quantity, price, campaign image, pack or description,
 * rebate and discount labels and the divider style. The touch listener comes in through the
 * constructor; the plus, minus and delete listeners come through setters, and each button gets its
 * row position as tag so one shared listener can tell which item was tapped. Pack rows open a
 * ProductPackDialog through showPack, which casts the context to ActionBarActivity.
 */
package com.symerix.cart;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.symerix.R;
import com.symerix.utils.font.TypefaceCache;
import com.symerix.utils.text.TextCase;
import com.symerix.volley.VolleySingleton;

import java.util.ArrayList;
import java.util.List;

public class CartAdapter extends ArrayAdapter<CartItem> {

    /**
     * Used for resources, the Volley image loader and, in showPack, as the host of the fragment
     * manager.
     */
    private final Context context;

    /**
     * One touch listener instance is shared by every row.
     */
    private View.OnTouchListener touchListener;             // Listener de toque de cada fila
    private View.OnClickListener plusListener;              // Listener para el botón +
    private View.OnClickListener minusListener;             // Listener para el botón -
    private View.OnClickListener deleteListener;            // Listener para el botón delete

    public CartAdapter(Context context, int resource, List<CartItem> cartItems, View.OnTouchListener touchListener) {
        super(context, resource, cartItems);
        this.touchListener = touchListener;
        this.context = context;
    }

    /**
     * The plus, minus and delete setters affect only rows bound after the call, since getView
     * attaches listeners while binding.
     */
    public void setPlusListener(View.OnClickListener plusListener) {
        this.plusListener = plusListener;
    }

    public void setMinusListener(View.OnClickListener minusListener) {
        this.minusListener = minusListener;
    }

    public void setDeleteListener(View.OnClickListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses convertView when the list passes one, so a row may still show values from an item
        // bound earlier; every field below is therefore set in both branches of its condition.
        final View rowView = obtainView(convertView);
        final CartItemViewHolder viewHolder = getViewHolder(rowView);

        // getItem reads the adapter's backing list, passed in the constructor.
        final CartItem cartItem = getItem(position);

        // Listener de toque de la fila
        rowView.setOnTouchListener(touchListener);

        // Nombre del producto
        viewHolder.productName.setText(TextCase.capitalizeWords(cartItem.getName()));
        viewHolder.productName.setTypeface(TypefaceCache.getTypeface("opensans_semibold.ttf", getContext()), Typeface.NORMAL);

        // Imagen del producto
        if (cartItem.getImageUrl() != null) {
            // Both branches call setImageUrl, so a recycled row never keeps the previous item's
            // image request.
            viewHolder.productImage.setImageUrl(cartItem.getImageUrl(), VolleySingleton.getInstance(context).getImageLoader());
        } else {
            viewHolder.productImage.setImageUrl(null, VolleySingleton.getInstance(context).getImageLoader());
        }
        viewHolder.productImage.setDefaultImageResId(R.drawable.loading_img);
        viewHolder.productImage.setErrorImageResId(R.drawable.loading_img_error);

        // Unidades
        viewHolder.productQuantity.setText(context.getResources().getString(R.string.cart_quantity) + cartItem.getUnits());
        viewHolder.productQuantity.setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", getContext()), Typeface.NORMAL);

        // Precio (si es 0, el producto es gratis)
        viewHolder.productPrice.setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", getContext()), Typeface.NORMAL);
        // The price is a string parsed again here; for example "12.50" is shown with its suffix,
        // while "0.00" shows the free-product text.
        if (Float.valueOf(cartItem.getPrice()) > 0) {
            viewHolder.productPrice.setText(cartItem.getPrice() + cartItem.getPriceSuffix());
        } else {
            viewHolder.productPrice.setText(context.getString(R.string.cart_free_product));
        }

        // Tags
        if ((cartItem.getCampaignImage() != null && !cartItem.getCampaignImage().matches("") && cartItem.hasChildrenGifts() && cartItem.isShowParentCampaign()) ||  // producto con hijos de regalo y campaña en el padre
                (cartItem.isChild() && cartItem.isShowChildCampaign()) ||                                                                                           // hijo con campaña
                (!cartItem.isChild() && cartItem.hasChildrenGifts() == false)) {                                                                                    // producto de campaña propia (sin regalos)
            // Mostrar campaña
            viewHolder.campaignImage.setVisibility(View.VISIBLE);
            viewHolder.campaignImage.setImageUrl(cartItem.getCampaignImage(), VolleySingleton.getInstance(context).getImageLoader());
        } else {
            // Ocultar campaña
            viewHolder.campaignImage.setVisibility(View.INVISIBLE);
        }

        // Asociar listeners a los botones
        if (plusListener != null) {
            // The position tag lets the shared listener find the item with getItem(tag).
            viewHolder.plusButton.setTag(position);
            viewHolder.plusButton.setOnClickListener(plusListener);
        }
        if (minusListener != null) {
            viewHolder.minusButton.setTag(position);
            viewHolder.minusButton.setOnClickListener(minusListener);
        }
        if (deleteListener != null) {
            viewHolder.deleteButton.setTag(position);
            viewHolder.deleteButton.setOnClickListener(deleteListener);
        }

        // Pack rows replace the description with the pack layout.
        if (cartItem.isPack()) {
            // Ocultar descripción (y mostrar layout del pack)
            viewHolder.packLayout.setVisibility(View.VISIBLE);
            viewHolder.productDescription.setVisibility(View.GONE);

            // Listener para el boton del pack
            final String name = cartItem.getName();
            final String imageUrl = cartItem.getImageUrl();
            final ArrayList<CartItem> children = cartItem.getChildren();
            viewHolder.packOpenLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showPack(name, imageUrl, children);
                }
            });
        } else {
            // Mostrar descripción (y ocultar layout del pack)
            viewHolder.packLayout.setVisibility(View.GONE);
            // The description is shown only when it is non-empty.
            if (cartItem.getDescription() != null && !cartItem.getDescription().matches("")) {
                viewHolder.productDescription.setVisibility(View.VISIBLE);
                viewHolder.productDescription.setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", getContext()), Typeface.NORMAL);
                viewHolder.productDescription.setText(cartItem.getDescription());
            } else {
                viewHolder.productDescription.setVisibility(View.GONE);
            }
        }

        // Rebate
        if (cartItem.getRebate() != 0 && (cartItem.hasChildrenGifts() || cartItem.isShowChildrenDiscount())) {
            viewHolder.rebateLayout.setVisibility(View.VISIBLE);
            if (cartItem.getDiscount() != 0) {
                viewHolder.rebateText.setText(cartItem.getRebateText());
                viewHolder.rebateText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.text_size_nano_micro));
            } else {
                viewHolder.rebateText.setText(cartItem.getRebateText() + " " + context.getString(R.string.cart_rebate_end_text));
                viewHolder.rebateText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.text_size_nano));
            }
        } else {
            viewHolder.rebateLayout.setVisibility(View.GONE);
        }

        // Descuento
        if (cartItem.getDiscount() != 0 && (cartItem.hasChildrenGifts() || cartItem.isShowChildrenDiscount())) {
            viewHolder.discountLayout.setVisibility(View.VISIBLE);
            viewHolder.discountText.setText(cartItem.getDiscountText());
            if (cartItem.getRebate() != 0) {
                viewHolder.discountEndText.setText(context.getString(R.string.cart_discount_end_text_small));
                viewHolder.discountEndText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.text_size_nano_micro));
            } else {
                viewHolder.discountEndText.setText(context.getString(R.string.cart_discount_end_text));
                viewHolder.discountEndText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.text_size_nano));
            }
        } else {
            viewHolder.discountLayout.setVisibility(View.GONE);
        }

        // Mensaje para rebate + discount
        if (cartItem.getRebate() != 0 && cartItem.getDiscount() != 0 && (cartItem.isShowChildrenDiscount() || cartItem.hasChildrenGifts())) {
            viewHolder.rebatePlusDiscountText.setVisibility(View.VISIBLE);
        } else {
            viewHolder.rebatePlusDiscountText.setVisibility(View.GONE);
        }

        // Records in the holder whether this row is a child item, for code that reads the holder
        // from the row tag.
        viewHolder.child = cartItem.isChild();

        // Divisor (le damos estilo en base a si hay que cambiar el color o si se muestra dentro de un hijo)
        if (cartItem.hasChildrenGifts()) {
            // El producto tiene hijos de regalo, asignamos estilo al separador según el hijo
            int heightDP = 9;
            // Converts sp to pixels with the display's scaled density; for example a scaled
            // density of 2.0 turns 9 into 18 px. The 24 margins are set in raw pixels without
            // conversion.
            int heightPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, heightDP,
                    context.getResources().getDisplayMetrics());
            viewHolder.divider.getLayoutParams().height = heightPixels;
            viewHolder.divider.setBackgroundResource(R.drawable.cart_child_separator);
            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) viewHolder.divider.getLayoutParams();
            marginParams.leftMargin = 24;
            marginParams.rightMargin = 24;
            viewHolder.divider.setLayoutParams(marginParams);
        } else {
            // Checking for the last row first keeps getItem(position + 1) inside the list.
            if (position == getCount() - 1) {
                // Es el último producto de la lista
                int heightDP = 1;
                int heightPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, heightDP,
                        context.getResources().getDisplayMetrics());
                viewHolder.divider.getLayoutParams().height = heightPixels;
                viewHolder.divider.setBackgroundResource(R.color.Grey7);
                ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) viewHolder.divider.getLayoutParams();
                marginParams.leftMargin = 0;
                marginParams.rightMargin = 0;
                viewHolder.divider.setLayoutParams(marginParams);
            } else {
                if (getItem(position + 1).isChild()) {
                    // El siguiente item es un hijo de este producto
                    int heightDP = 1;
                    int heightPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, heightDP,
                            context.getResources().getDisplayMetrics());
                    viewHolder.divider.getLayoutParams().height = heightPixels;
                    viewHolder.divider.setBackgroundResource(R.color.Grey7);
                    ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) viewHolder.divider.getLayoutParams();
                    marginParams.leftMargin = 24;
                    marginParams.rightMargin = 24;
                    viewHolder.divider.setLayoutParams(marginParams);
                } else {
                    int heightDP = 8;
                    int heightPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, heightDP,
                            context.getResources().getDisplayMetrics());
                    viewHolder.divider.getLayoutParams().height = heightPixels;
                    viewHolder.divider.setBackgroundResource(R.color.Grey7);
                    ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) viewHolder.divider.getLayoutParams();
                    marginParams.leftMargin = 0;
                    marginParams.rightMargin = 0;
                    viewHolder.divider.setLayoutParams(marginParams);
                }
            }
        }

        return rowView;
    }

    /**
     * Inflates row_cart only when there is no recycled view to reuse.
     */
    private View obtainView(View convertView) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.row_cart, null);
        }
        return convertView;
    }

    /**
     * A row inflated here has no tag yet, so its holder is built once with findViewById and stored
     * as the tag; later binds of the same row reuse it.
     */
    private CartItemViewHolder getViewHolder(View itemView) {
        CartItemViewHolder holder;
        Object tag = itemView.getTag();
        if (tag != null && tag instanceof CartItemViewHolder) {
            holder = (CartItemViewHolder) tag;
        } else {
            holder = new CartItemViewHolder();
            holder.leftMenu = (LinearLayout) itemView.findViewById(R.id.layout_cart_item_left_menu);
            holder.totalLayout = (LinearLayout) itemView.findViewById(R.id.layout_cart_item_total);
            holder.rightMenu = (LinearLayout) itemView.findViewById(R.id.layout_cart_item_right_menu);
            holder.plusButton = (ImageView) itemView.findViewById(R.id.img_row_cart_item_plus);
            holder.minusButton = (ImageView) itemView.findViewById(R.id.img_row_cart_item_minus);
            holder.deleteButton = (ImageView) itemView.findViewById(R.id.img_row_cart_item_delete);
            holder.productImage = (NetworkImageView) itemView.findViewById(R.id.img_row_cart_product_image);
            holder.campaignImage = (NetworkImageView) itemView.findViewById(R.id.img_row_cart_product_campaign_image);
            holder.productName = (TextView) itemView.findViewById(R.id.tv_row_cart_product_name);
            holder.productDescription = (TextView) itemView.findViewById(R.id.tv_row_cart_product_description);
            holder.productPrice = (TextView) itemView.findViewById(R.id.tv_row_cart_product_price);
            holder.productQuantity = (TextView) itemView.findViewById(R.id.tv_row_cart_product_quantity);
            holder.divider = itemView.findViewById(R.id.view_row_cart_divider);
            holder.packLayout = (LinearLayout) itemView.findViewById(R.id.layout_row_cart_product_pack);
            holder.packOpenLayout = (LinearLayout) itemView.findViewById(R.id.layout_row_cart_product_pack_open);
            holder.rebateLayout = (LinearLayout) itemView.findViewById(R.id.layout_row_cart_rebate);
            holder.rebateText = (TextView) itemView.findViewById(R.id.tv_row_cart_rebate);
            holder.discountLayout = (LinearLayout) itemView.findViewById(R.id.layout_row_cart_discount);
            holder.discountText = (TextView) itemView.findViewById(R.id.tv_row_cart_discount);
            holder.discountEndText = (TextView) itemView.findViewById(R.id.tv_row_cart_discount_end_text);
            holder.rebatePlusDiscountText = (TextView) itemView.findViewById(R.id.tv_row_rebate_plus_discount);
            itemView.setTag(holder);
        }
        return holder;
    }

    /**
     * Casts the adapter's context, so opening a pack requires the adapter to be built with an
     * ActionBarActivity.
     */
    void showPack(String name, String imageUrl, ArrayList<CartItem> cartItems) {
        FragmentManager fm = ((ActionBarActivity) context).getSupportFragmentManager();

        // Create and show the dialog.
        ProductPackDialog newFragment = ProductPackDialog.newInstance(name, imageUrl, cartItems);
        newFragment.show(fm, "row_Pack");
    }

}
