/*
 * Shows a confirmation dialog with one accept button, which dismisses the dialog and then runs an
 * optional listener supplied through setOnAcceptListener.
 */
package com.symerix.catalog.products.product;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.symerix.R;

public class ReviewedOkDialog extends android.support.v4.app.DialogFragment {

    /**
     * Held only in a field, not in the arguments, so it has to be set again if the framework
     * recreates the fragment.
     */
    View.OnClickListener onAcceptListener;

    public ReviewedOkDialog() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    public void setOnAcceptListener(View.OnClickListener listener) {
        onAcceptListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_reviewed_ok, container);
        view.findViewById(R.id.tv_dialog_reviewed_ok_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed before the listener runs, and the listener receives null
                // instead of the clicked view.
                dismiss();
                if (onAcceptListener != null)
                    onAcceptListener.onClick(null);
            }
        });
        return view;
    }
}
