/*
 * Shows a dialog with no title that asks the user to log in. The cancel view only closes it, while
 * the OK view opens LoginActivity and then closes it.
 */
package com.symerix.chat;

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
import com.symerix.login.LoginActivity;

public class LoginRequiredDialog extends DialogFragment {


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // request a window without the title
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background leaves only the inflated layout visible, without the
        // default dialog frame behind it.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return dialog;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.dialog_login_to_atach, container);

        rootView.findViewById(R.id.tv_dialog_login_to_attach_cancel)
                .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        rootView.findViewById(R.id.tv_dialog_login_to_attach_ok)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The intent is built and started before dismiss(), while the fragment
                        // still has its activity.
                        Intent intent = new Intent(getActivity(), LoginActivity.class);
                        startActivity(intent);
                        dismiss();
                    }
                });

        return rootView;
    }




}
