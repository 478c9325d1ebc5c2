package com.symerix.geozones;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.symerix.R;
import com.symerix.account.ntaddresses.NTAddressesActivity;

/**
 * Dialog shown when the geozone is selected by address; lets the user go pick an address.
 */
public class GeozoneAddressDialog extends DialogFragment {

    /**
     * The title feature has to be requested before content is set. The transparent background lets
     * the layout draw its own frame.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // create the dialog
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // hide the title
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // remove background
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // create the view
		View view = inflater.inflate(R.layout.dialog_geozone_selected_by_address, container);
		// set the behavior for the contents of the dialog
		View cancel = view.findViewById(R.id.tv_geozone_by_address_cancel);
		// Cancel only dismisses, without navigating anywhere.
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// dismiss
				dismiss();
			}
		});

        View ok = view.findViewById(R.id.tv_geozone_by_address_ok);
        // The address screen is started before dismissing, so the dialog closes only after
        // navigation has begun.
        ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // send the user to select an address
                Intent intent = new Intent(getActivity(), NTAddressesActivity.class);
                startActivity(intent);
                // dismiss
                dismiss();
            }
        });

        return view;
    }

}
