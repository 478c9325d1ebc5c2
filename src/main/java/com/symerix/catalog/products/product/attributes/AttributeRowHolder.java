/*
 * Keeps a row's child views so AttributeAdapter can rebind a recycled row without repeating
 * findViewById lookups.
 */
package com.symerix.catalog.products.product.attributes;

import android.widget.ImageView;
import android.widget.TextView;

import com.symerix.utils.selectors.QuantitySelectorLayout;

public class AttributeRowHolder {
    public ImageView icon;
    public TextView title;
    public TextView expiry;
    public TextView batch;
    public QuantitySelectorLayout quantitySelector;
}
