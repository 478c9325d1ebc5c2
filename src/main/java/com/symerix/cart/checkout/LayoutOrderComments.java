package com.symerix.cart.checkout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.symerix.R;

/**
 * Offer user the possibility to add comments to his order
 * 
 *
 */
public class LayoutOrderComments extends LinearLayout {
	
	
	private EditText commentsInput;
	
	
	/**
	* Constructor with one param for programmatically creation
	* @param context
	*/
	public LayoutOrderComments(Context context) {
		super(context);
		initViews();
	}
		 
	
	/**
	* Constructor with two params for use in XML layout
	* @param context
	* @param attrs
	*/
	public LayoutOrderComments(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}
	 
	 
	/** 
	* Initiate views attaching the layout order comments
	*/
	private void initViews() {
		
	    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // The layout is attached to this view, which lets findViewById below find the input among
	    // its children.
	    inflater.inflate(R.layout.layout_order_comments, this, true);
	    
	    commentsInput = (EditText) findViewById(R.id.et_layout_comments);
	}
	 	
	
	/**
	 * The text is returned exactly as typed, without trimming; a blank field gives an empty
	 * string.
	 */
	public String getComments() {
		return commentsInput.getText().toString();
	}
	
}
