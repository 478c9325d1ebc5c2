/*
 * Holds the child views of one product row, looked up once by ProductAdapter.getHolder and stored
 * as the row's tag, so that rebinding a recycled row reuses these references instead of calling
 * findViewById again.
 */
package com.symerix.catalog.products;

import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

public class ProductViewHolder {
	
	/////////////////////////////////////////////////////

	public TextView rankingText;
	public TextView nameText;
	public TextView reviewText;
	
	/////////////////////////////////////////////////////
	
	public NetworkImageView imageView;
	
	/////////////////////////////////////////////////////
	
	public TextView presentationText;
	public TextView manufacturerText;
	
	public NetworkImageView manufacturerImageView;

	public TextView categoryText;
	public TextView priceText;
	public TextView oldPriceText;

	/////////////////////////////////////////////////////

	public NetworkImageView campaignImageView;
	
	/////////////////////////////////////////////////////

}
