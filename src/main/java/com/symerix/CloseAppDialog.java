/*
 * A borderless confirmation dialog for closing the app. onCreateDialog strips the title and makes
 * the window background transparent, so only the inflated dialog_close_app layout is visible.
 * onCreateView then binds the layout's two buttons: cancel only dismisses the dialog, and OK
 * finishes the hosting activity with the inverse horizontal fade.
 */
package com.symerix;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

public class CloseAppDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The no-title feature has to be requested here, before the fragment's content view is
        // attached to the dialog window; requesting window features after content is added throws.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_close_app, container);

        view.findViewById(R.id.tv_dialog_close_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        view.findViewById(R.id.tv_dialog_close_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
                // Called right after finish() so the inverse fade replaces the default exit
                // animation of the closing activity.
                getActivity().overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
            }
        });

        return view;
    }
}
