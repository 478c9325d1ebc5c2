/*
 * Caches the views of one row_cart row so CartAdapter calls findViewById once per inflated row and
 * reuses the results when the list recycles that row; the adapter stores the holder as the row's
 * tag and fills every field in getViewHolder.
 */
package com.symerix.cart;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

/**
 * ViewHolder para un ítem del carrito de la compra
 */
public class CartItemViewHolder {
    public LinearLayout leftMenu;
    public LinearLayout totalLayout;
    public LinearLayout rightMenu;
    public ImageView plusButton;
    public ImageView minusButton;
    public ImageView deleteButton;
    public NetworkImageView productImage;
    public NetworkImageView campaignImage;
    public TextView productName;
    public TextView productDescription;
    public TextView productPrice;
    public TextView productQuantity;
    public View divider;
    /**
     * Package-private, so only classes in com.symerix.cart reach these layouts.
     */
    LinearLayout packLayout;
    LinearLayout packOpenLayout;
    LinearLayout rebateLayout;
    public TextView rebateText;
    LinearLayout discountLayout;
    public TextView discountText;
    public TextView discountEndText;
    public TextView rebatePlusDiscountText;
    /**
     * Rewritten by the adapter on each bind to match the item now shown.
     */
    public boolean child;

    public CartItemViewHolder() {
    }
}
