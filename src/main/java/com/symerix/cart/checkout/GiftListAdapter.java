/*
 * Binds gift items to recycled list rows. Each row shows an image, a capitalized name, an optional
 * presentation and description, a points button and a price button. A row view is inflated once
 * and its subviews cached in a GiftViewHolder stored as its tag, so getView only rebinds data. The
 * points button reports a points purchase only for items available with points, while the price
 * button always reports a purchase without points. Both go to the listener given at construction.
 */
package com.symerix.cart.checkout;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.symerix.R;
import com.symerix.utils.text.TextCase;
import com.symerix.volley.VolleySingleton;

import java.util.List;

class GiftListAdapter extends ArrayAdapter<GiftItem>{
	
	private final Context context;
	final GiftActionListener listener;
	/**
	 * Vertical padding for the points and price buttons, chosen once from the screen width.
	 */
	int padding;
	
    public GiftListAdapter(Context context, int textViewResourceId, List<GiftItem> array, GiftActionListener listener) {
        super(context, textViewResourceId, array);
        this.context = context;
        this.listener = listener;
		Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point size = new Point();
	    display.getSize(size);
	    int screenWidth = size.x;
	    padding = 5;
	    // Width is measured in pixels of the default display: 720 gives 14, while 600 or less
	    // gives 5.
	    if(screenWidth>600){
	    	padding = 14;
	    }
    }
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
    	
    	View rowView = obtainRowView(convertView);
    	GiftViewHolder rowHolder = getRowHolder(rowView);

        final GiftItem item = getItem(position);
        
        rowHolder.image.setImageUrl(item.getProduct().getImage(), VolleySingleton.getInstance(context).getImageLoader());
		rowHolder.image.setDefaultImageResId(R.drawable.loading_img);
		rowHolder.image.setErrorImageResId(R.drawable.loading_img_error);
        
        String productName = TextCase.capitalizeWords(item.getProduct().getName());
        rowHolder.name.setText(productName);

        // matches with "null" or "" is true only for that exact text, so the presentation is
        // hidden when it is null, empty or the literal word null.
        if (item.getProduct().getPresentation() != null && !item.getProduct().getPresentation().matches("null") && !item.getProduct().getPresentation().matches("")) {
			// Both branches set visibility because a recycled row may still carry the previous
			// item's state.
			rowHolder.presentation.setVisibility(View.VISIBLE);
			rowHolder.presentation.setText(item.getProduct().getPresentation());
		} else {
			rowHolder.presentation.setVisibility(View.GONE);
		}
        
        rowHolder.points.setText(item.getPoints());
        if (item.getProduct().getPrice() != null && !item.getProduct().getPrice().matches("") && !item.getProduct().getPrice().matches("null")) {
			rowHolder.price.setVisibility(View.VISIBLE);
		} else {
			rowHolder.price.setVisibility(View.GONE);
		}
		rowHolder.price.setText(item.getProduct().getPrice());
		rowHolder.price.setPadding(2, padding, 2, padding);
        
        if (item.isAvailableWithPoints()) {
        	rowHolder.points.setTextColor(context.getResources().getColor(R.color.Black4));
        	rowHolder.points.setClickable(true);
			// Padding is applied after the background because setting a background drawable can
			// replace the view's padding.
			rowHolder.points.setBackgroundResource(R.drawable.selectable_background_symerix_border_grey);
			rowHolder.points.setPadding(2, padding, 2, padding);
		} else {
			rowHolder.points.setTextColor(context.getResources().getColor(R.color.Grey1));
			rowHolder.points.setClickable(false);
			rowHolder.points.setBackgroundResource(R.drawable.border_square_grey_filled);
			rowHolder.points.setPadding(2, padding, 2, padding);
		}
        // A new listener is attached on every bind, so it captures this position's item rather
        // than the one a recycled row showed before.
        rowHolder.points.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Availability is checked again at click time, so items not available with points
				// send no callback.
				if(listener != null && item.isAvailableWithPoints()){
					listener.onGiftAction(item, item.isHasAttributes(), true);
				}
			}
		});
        
        rowHolder.price.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(listener != null){
					listener.onGiftAction(item, item.isHasAttributes(), false);
				}
			}
		});
        
        // Unlike presentation, an empty description still shows; only null and the literal "null"
        // hide it.
        if (item.getDescription() != null && !item.getDescription().matches("null")) {
			rowHolder.description.setVisibility(View.VISIBLE);
			rowHolder.description.setText(item.getDescription());
		} else {
			rowHolder.description.setVisibility(View.GONE);
		}
        
        return rowView;
    }
    
    
    /**
     * Reuses the recycled view when the list offers one; otherwise inflates a new row without a
     * parent.
     */
    private View obtainRowView(View convertView) {
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			return inflater.inflate(R.layout.row_checkout_gift, null);
		} else {
			return convertView;
		}
	}

	private GiftViewHolder getRowHolder(View rowView) {
		Object rowTag = rowView.getTag();
		GiftViewHolder giftViewHolder;
		// A fresh or differently tagged row gets its views looked up once and cached in its tag.
		if (rowTag == null || !(rowTag instanceof GiftViewHolder)) {

			giftViewHolder = new GiftViewHolder();
			giftViewHolder.image = (NetworkImageView) rowView.findViewById(R.id.img_row_checkout_gift_image);
			giftViewHolder.name = (TextView) rowView.findViewById(R.id.tv_row_checkout_gift_name);
			giftViewHolder.presentation = (TextView) rowView.findViewById(R.id.tv_row_checkout_gift_presentation);
			giftViewHolder.points = (TextView) rowView.findViewById(R.id.tv_row_checkout_gift_points);
			giftViewHolder.price = (TextView) rowView.findViewById(R.id.tv_row_checkout_gift_price);
			giftViewHolder.description = (TextView) rowView.findViewById(R.id.tv_row_checkout_gift_desc);
			rowView.setTag(giftViewHolder);
		} else {
			giftViewHolder = (GiftViewHolder) rowTag;
		}
		return giftViewHolder;
	}
}
