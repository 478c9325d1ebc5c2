/*
 * Single-method callback that ViewAnimator runs when an expand or collapse animation ends.
 */
package com.symerix.utils.animation;

public interface AnimationCallback {
    void onAnimationDone();
}
