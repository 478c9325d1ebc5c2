/*
 * Returns from the recovery panel to the sign-in panel by undoing each step of
 * ForgotPasswordClickListener: the sign-in layout is shown and raised, the recovery layout hidden,
 * each enabled flag flipped back, and both panels animated.
 */
package com.symerix.login;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.symerix.R;

class SignInBackClickListener implements View.OnClickListener {

    final SignInFragment fragment;

    SignInBackClickListener(SignInFragment thisRef) {
        fragment = thisRef;
    }

    @Override
    public void onClick(View v) {

        fragment.forgotPassLayout.setVisibility(View.INVISIBLE);
        fragment.signInLayout.setVisibility(View.VISIBLE);
        fragment.signInLayout.bringToFront();
        fragment.emailField.setEnabled(true);
        fragment.passwordField.setEnabled(true);
        fragment.forgotPassLink.setEnabled(true);
        fragment.signInButton.setEnabled(true);
        // Disabling the recovery controls stops the hidden panel's button and field from acting
        // while the sign-in panel is in front.
        fragment.recoverEmailField.setEnabled(false);
        fragment.recoverButton.setEnabled(false);
        fragment.backButton.setEnabled(false);

        // The sign-in panel fades in with alpha_in while the recovery panel leaves with
        // slide_to_top, the reverse of the alpha_out and slide_from_top pair used when opening it.
        Animation signInAnimation = AnimationUtils.loadAnimation(fragment.getActivity(),
                R.anim.alpha_in);
        Animation forgotTopAnimation = AnimationUtils.loadAnimation(fragment.getActivity(),
                R.anim.slide_to_top);

        fragment.signInLayout.startAnimation(signInAnimation);
        fragment.forgotPassLayout.startAnimation(forgotTopAnimation);
    }
}
