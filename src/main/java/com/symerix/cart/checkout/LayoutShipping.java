/*
 * Inflates the shipping layout into this view and keeps a reference to its inner container; the
 * shown code does nothing further with it.
 */
package com.symerix.cart.checkout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.symerix.R;

public class LayoutShipping extends LinearLayout {

    private LinearLayout container;

    public LayoutShipping(Context context) {
        super(context);
        initViews();
    }

    public LayoutShipping(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews(){
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this view makes the inflated children its own, so findViewById on this
        // reaches the container.
        inflater.inflate(R.layout.layout_shipping, this, true);

        container = (LinearLayout) this.findViewById(R.id.layout_shipping_container);
    }
}
