/*
 * Shows a message in an untitled dialog and offers two ways out: cancel sends the user back to the
 * cart screen and finishes the host activity, while OK opens the address list for a result. The
 * message is stored in the fragment arguments under the key "text". It is read back in
 * onCreateDialog and set on the text view in onCreateView, which the framework calls afterwards.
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
import com.symerix.account.addresses.AddressesActivity;
import com.symerix.cart.CartActivity;

public class AddAddressDialog extends DialogFragment {

    private String message;

    static AddAddressDialog newInstance(String message) {
        AddAddressDialog dialog = new AddAddressDialog();
        Bundle bundle = new Bundle();
        // Written with putSerializable but read with getString; the stored value is a String, so
        // the read succeeds.
        bundle.putSerializable("text", message);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The no-title flag and the transparent background leave only the inflated layout visible.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey("text")) {
                // Without arguments the field stays null and the text view is left empty.
                message = bundle.getString("text");
            }
        }

        return dialog;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_add_address, container);
        ((TextView)rootView.findViewById(R.id.tv_dialog_add_address_text)).setText(message);
        rootView.findViewById(R.id.tv_dialog_add_address_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent().setClass(getActivity(),CartActivity.class);
                getActivity().startActivity(intent);
                getActivity().overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
                // Finishing the host after starting the cart screen removes it from the back
                // stack, so back does not return to it.
                getActivity().finish();
                dismiss();
            }
        });
        rootView.findViewById(R.id.tv_dialog_add_address_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent().setClass(getActivity(),AddressesActivity.class);
                // The address list is started from the host activity, not the fragment, so request
                // code 1234 comes back to the activity's onActivityResult.
                getActivity().startActivityForResult(intent,1234);
                dismiss();
            }
        });

        return rootView;
    }


}
