/*
 * Animation callback handed out by ReferralsAnimateListener: when the collapse animation finishes,
 * it opens the referrals activity through that listener's owner fragment and applies the
 * horizontal fade. It reaches the fragment through the listener's package-visible owner field.
 */
package com.symerix;

import android.content.Intent;

import com.symerix.account.referrals.ReferralsActivity;
import com.symerix.utils.animation.AnimationCallback;

/**
 * Opens the referrals screen once the animation has finished.
 */
class OpenReferralsCallback implements AnimationCallback {

    private final ReferralsAnimateListener outerAnimateListener;

    OpenReferralsCallback(ReferralsAnimateListener outerAnimateListener) {
        this.outerAnimateListener = outerAnimateListener;
    }

    @Override
    public void onAnimationDone() {
        Intent i = new Intent().setClass(outerAnimateListener.owner.getActivity(), ReferralsActivity.class);
        outerAnimateListener.owner.startActivity(i);
        outerAnimateListener.owner.getActivity().overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
    }
}
