/*
 * Shows a borderless, title-less dialog with a message and two buttons. The message arrives
 * through the fragment arguments set by newInstance. onCreateDialog copies it into messageText,
 * and onCreateView, which runs later in the DialogFragment lifecycle, puts it into the layout. The
 * cancel button restarts CartActivity and finishes the host activity. The OK button starts
 * AccessActivity for a result through the host activity. Both buttons then dismiss the dialog.
 */
package com.symerix.cart.checkout;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.symerix.R;
import com.symerix.account.access.AccessActivity;
import com.symerix.cart.CartActivity;

public class AddPhoneDialog extends DialogFragment {
	
	//Just a YES/NO confirmation dialog

	private String messageText;

	/**
	 * The message goes into the arguments bundle rather than a field, so it survives the fragment
	 * being recreated by the system.
	 */
	static AddPhoneDialog newInstance(String text) {
        AddPhoneDialog f = new AddPhoneDialog();
        Bundle bundle = new Bundle();
        bundle.putSerializable("text", text);
        f.setArguments(bundle);
        return f;
    }
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // request a window without the title
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Colour 0 is fully transparent, so only the inflated layout's own background shows.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        Bundle args = getArguments();
		// Without the key, messageText stays null and the text view shows nothing.
		if (args != null && args.containsKey("text")) {
			messageText = args.getString("text");
        }
        return dialog;
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
	    // Inflate the layout for this fragment
	    View rootView = inflater.inflate(R.layout.dialog_add_phone, container);
	    TextView tv_text = (TextView) rootView.findViewById(R.id.tv_dialog_add_phone_text);
	    tv_text.setText(messageText);
	    
	    rootView.findViewById(R.id.tv_dialog_add_phone_cancel).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
	        	// Relaunches the cart screen with a reversed fade animation and finishes the
	        	// current activity, so Back does not return to it.
	        	Intent intent = new Intent().setClass(getActivity(), CartActivity.class);
	    		getActivity().startActivity(intent);
	    		getActivity().overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
	    		getActivity().finish();
	    		dismiss();
			}
		});
	    
	    rootView.findViewById(R.id.tv_dialog_add_phone_ok).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent().setClass(getActivity(), AccessActivity.class);
        		// Started through the host activity, so the result goes to that activity's
        		// onActivityResult with request code 5678, not to this fragment.
        		getActivity().startActivityForResult(intent, 5678);
        		dismiss();
			}
		});

	    return rootView;
	}
	
	
	

}
