package com.symerix.cart.checkout;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.symerix.R;
import com.symerix.account.addresses.Address;

import java.util.ArrayList;

/**
 * Selection of addresses layout to be used in checkout form
 * 
 *
 */
public class LayoutAddressSelection extends LinearLayout {
	
	private TextCallback listener;
	ArrayList<Address> addresses;
	private LinearLayout addressContainer;
	
	
	/**
	* Constructor with one param for programmatically creation
	* @param context
	*/
	public LayoutAddressSelection(Context context) {
		super(context);
		initViews();
	}
		 
	
	/**
	* Constructor with two params for use in XML layout
	* @param context
	* @param attrs
	*/
	public LayoutAddressSelection(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}
	 
	 
	/**
	* Initiate views attaching the layout addres selection
	*/
	private void initViews() {
		
	    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    inflater.inflate(R.layout.layout_address_selection, this, true);
	    
	    addressContainer = (LinearLayout) findViewById(R.id.layout_address_selection_container);
	    
	}
	 	
	
	 /**
	  * Fills the container with one row per address; the listener receives the id of a newly selected address
	  * @param addresses
	  * @param listener
	  */
	public void setAddresses(final ArrayList<Address> addresses, final TextCallback listener) {
		
		this.listener = listener;
		this.addresses = addresses;
	    
	    
	    // remove views already added
	    addressContainer.removeAllViews();
	    
	    
	    // set addresses
	    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);	    
        
	    TextView tvName, tvAddress;	    
	    ImageView imgSelected;
	    LinearLayout row;
	    View separator;
	    
	    
	    for (int i = 0; i < addresses.size(); i++) {

			// A final copy of the index is needed for the click listener to capture it.
			final int position = i;
	    	
		    // The row is inflated against the container for its layout params but attached only by
		    // addView below.
		    row = (LinearLayout) inflater.inflate(R.layout.row_layout_address_selection, addressContainer, false);
		    
		    // name and address
		    tvName = (TextView)row.findViewById(R.id.tv_layout_row_address_name);
		    tvName.setText(addresses.get(i).getFirstName() + " " + addresses.get(i).getLastName());
		    
		    tvAddress = (TextView)row.findViewById(R.id.tv_layout_row_address);
		    tvAddress.setText(addresses.get(i).getStreet() + " - " + addresses.get(i).getCity() + ", " + addresses.get(i).getPostcode());
		    
		    // show if selected address
		    imgSelected = (ImageView)row.findViewById(R.id.img_layout_row_address);
		    
		    // The default address is the one drawn as selected: bold black name and a visible
		    // check image.
		    if (addresses.get(i).isDefault()) {
		    	
		    	tvName.setTextColor(getContext().getResources().getColor(R.color.Black));
		    	tvName.setTypeface(null, Typeface.BOLD);
		    	
		    	imgSelected.setVisibility(View.VISIBLE);
		    	
		    } else {
		    	
		    	tvName.setTextColor(getContext().getResources().getColor(R.color.Black4));
		    	tvName.setTypeface(null, Typeface.NORMAL);
		    	
		    	imgSelected.setVisibility(View.INVISIBLE);
		    }
		    
		    
		    // address selection
		    row.findViewById(R.id.layout_row_address_select).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					// Tapping the address that is already default does nothing, so the listener
					// only hears about changes.
					if (!LayoutAddressSelection.this.addresses.get(position).isDefault()) {
				    	selectAddress(position);
				    }
				    
				}
			});
		    
	    	
	    	// adjust separator (gone if last)
	    	separator = row.findViewById(R.id.separator_layout_row_address);
	    	
	    	// The last row has no separator; an empty list produces no rows at all.
	    	if (i == addresses.size() - 1) {
	    		separator.setVisibility(View.GONE);
	    	} else {
	    		separator.setVisibility(View.VISIBLE);
	    	}
	    	
		    addressContainer.addView(row);
	    }
	    
	 
	    
	}
			

	/**
	 * This is only valid after setAddresses, and the listener receives the id of the address at
	 * that position.
	 */
	final void selectAddress(int i) {
		listener.onText(addresses.get(i).getAddressBookId());
	}
	
	
}
