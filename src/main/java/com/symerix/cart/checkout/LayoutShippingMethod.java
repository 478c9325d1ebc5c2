/*
 * Renders the shipping methods as tappable rows, each with a remote image, the method's message
 * and a tick on the selected one. showShippingMethods stores the list and the callback, then
 * rebuilds every row. Tapping an unselected row passes that method's id to the callback through
 * onShippingMethodClicked, and the caller is left to redraw.
 */
package com.symerix.cart.checkout;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.symerix.R;
import com.symerix.volley.VolleySingleton;

import java.util.ArrayList;

public class LayoutShippingMethod extends LinearLayout{

    private LinearLayout selectionContainer;
    private InputCallback shippingListener;
    ArrayList<ShippingMethod> shippingMethods;


    public LayoutShippingMethod(Context context) {
        super(context);
        initViews();
    }

    public LayoutShippingMethod(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews(){
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_shipping_method, this, true);

        selectionContainer = (LinearLayout) this.findViewById(R.id.layout_shipping_selection_container);
    }

    /**
     * Each call replaces the list, the callback and every row.
     */
    public void showShippingMethods(ArrayList<ShippingMethod> shippingMethods, InputCallback listener){
        this.shippingListener = listener;
        this.shippingMethods = shippingMethods;
        selectionContainer.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for (int i = 0; i < shippingMethods.size(); i++) {
            LinearLayout layoutRow = (LinearLayout) inflater.inflate(R.layout.row_layout_shipping_method, selectionContainer, false);
            LinearLayout container = (LinearLayout) layoutRow.findViewById(R.id.layout_row_shipping_method_select);

            // NetworkImageView loads the image in the background through the shared Volley image
            // loader.
            NetworkImageView paymentImage = (NetworkImageView) layoutRow.findViewById(R.id.img_layout_row_shipping_method);
            ImageLoader imageLoader = VolleySingleton.getInstance(getContext()).getImageLoader();
            paymentImage.setImageUrl(shippingMethods.get(i).getImage(), imageLoader);

            TextView text = (TextView) layoutRow.findViewById(R.id.tv_layout_row_shipping_method_name);
            text.setText(shippingMethods.get(i).getMessage());

            ImageView selectedImg = (ImageView) layoutRow.findViewById(R.id.img_layout_row_shipping_method_selected);
            // Both states use the same text size. Selected rows differ by dark bold text and the
            // tick, unselected rows by lighter text and a selectable background.
            if (shippingMethods.get(i).isSelected()) {
                text.setTextColor(getContext().getResources().getColor(R.color.Black3));
                text.setTypeface(null, Typeface.BOLD);
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_size_nano_micro));
                selectedImg.setImageResource(R.drawable.ic_tick_checkout);
                // These padding values are raw pixels, not converted from dp.
                container.setPadding(5, 5, 5, 10);
            } else {
                text.setTextColor(getContext().getResources().getColor(R.color.Black4));
                text.setTypeface(null, Typeface.NORMAL);
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_size_nano_micro));
                container.setBackgroundResource(R.drawable.selectable_background_symerix);
                container.setPadding(5, 5, 5, 10);
            }

            // The click listener needs a final copy of the index.
            final int finalI = i;
            container.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps on the already selected row are ignored.
                    if (!LayoutShippingMethod.this.shippingMethods.get(finalI).isSelected()) {
                        onShippingMethodClicked(finalI);
                    }
                }
            });

            View separator = layoutRow.findViewById(R.id.separator_layout_row_shipping_method);
            // Only the last row hides its separator.
            if (i==shippingMethods.size()-1) {
                separator.setVisibility(GONE);
            } else {
                separator.setVisibility(VISIBLE);
            }

            selectionContainer.addView(layoutRow);
        }
    }

    /**
     * Requires showShippingMethods to have set the listener; the position indexes the list stored
     * by the latest call.
     */
    final void onShippingMethodClicked(int position){
        shippingListener.onInput(shippingMethods.get(position).getMethodId());
    }

}
