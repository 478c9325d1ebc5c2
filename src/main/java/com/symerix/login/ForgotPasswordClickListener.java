/*
 * Switches the sign-in screen to the password recovery panel: it shows and raises the recovery
 * layout, hides the sign-in layout, disables the sign-in inputs and enables the recovery ones,
 * then animates both panels. SignInBackClickListener performs the reverse steps.
 */
package com.symerix.login;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.symerix.R;

class ForgotPasswordClickListener implements View.OnClickListener {

    final SignInFragment fragment;

    ForgotPasswordClickListener(SignInFragment thisRef) {
        fragment = thisRef;
    }

    @Override
    public void onClick(View v) {
        fragment.forgotPassLayout.setVisibility(View.VISIBLE);
        fragment.signInLayout.setVisibility(View.INVISIBLE);
        // bringToFront moves the recovery panel to the top of its parent's drawing order so it is
        // drawn over the sign-in panel.
        fragment.forgotPassLayout.bringToFront();
        fragment.emailField.setEnabled(false);
        fragment.passwordField.setEnabled(false);
        fragment.forgotPassLink.setEnabled(false);
        fragment.signInButton.setEnabled(false);
        fragment.recoverEmailField.setEnabled(true);
        // The recovery field is prefilled with whatever is in the sign-in email field, an empty
        // string included, so the user can send without retyping.
        fragment.recoverEmailField.setText(fragment.emailField.getText().toString());
        fragment.recoverButton.setEnabled(true);
        fragment.backButton.setEnabled(true);

        Animation forgotTopAnimation = AnimationUtils.loadAnimation(fragment.getActivity(),
                R.anim.slide_from_top);
        Animation signInAnimation = AnimationUtils.loadAnimation(fragment.getActivity(),
                R.anim.alpha_out);

        fragment.forgotPassLayout.startAnimation(forgotTopAnimation);
        fragment.signInLayout.startAnimation(signInAnimation);
    }
}
