/*
 * Static helpers that animate a view's height by rewriting its layout params on each animation
 * frame and requesting a new layout. Expand methods grow the view from 0 to a given pixel height;
 * collapse methods shrink it from its current measured height to 0. Duration is either the height
 * in dp times speed, or speed milliseconds outright in the Fixed variants. Callback variants call
 * AnimationCallback when the animation ends, and the collapse ones set the view GONE first. The
 * view must already have layout params, since every frame writes to them.
 */
package com.symerix.utils.animation;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ViewAnimator {

    /**
     * height is the target in pixels and speed is milliseconds per dp. Setting the height to 0
     * first makes the animation start fully collapsed, and the final height stays in the layout
     * params afterwards.
     */
    public static void expand(final View v, final int height, long speed) {

        v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        v.getLayoutParams().height = 0;

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {

                // Frames past 98% of the interpolated time jump straight to the target height;
                // earlier frames scale linearly, e.g. height 300 at t = 0.5 gives 150.
                if (interpolatedTime > 0.98) {
                    v.getLayoutParams().height = height;
                } else {
                    v.getLayoutParams().height = (int) (height * interpolatedTime);
                }
                // requestLayout is needed on each frame, because changing LayoutParams.height
                // alone does not re-measure the view.
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // Duration scales with the height in dp
        a.setDuration((int) (height / v.getContext().getResources().getDisplayMetrics().density) * speed);
        v.startAnimation(a);
    }

    /**
     * Same growth and duration as expand. callback is called without a null check once the
     * animation ends, so it must not be null.
     */
    public static void expandWithCallback(final View v, final int height, long speed, final AnimationCallback callback) {

        v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        v.getLayoutParams().height = 0;


        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {

                if (interpolatedTime > 0.98) {
                    v.getLayoutParams().height = height;
                } else {
                    v.getLayoutParams().height = (int) (height * interpolatedTime);
                }

                v.requestLayout();
            }


            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                callback.onAnimationDone();

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        a.setDuration((int) (height / v.getContext().getResources().getDisplayMetrics().density) * speed);
        v.startAnimation(a);
    }

    /**
     * Same as expandWithCallback, except the duration is speed milliseconds whatever the height,
     * e.g. speed 250 animates any height in 250 ms.
     */
    public static void expandWithCallbackFixed(final View v, final int height, long speed, final AnimationCallback callback) {

        v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        v.getLayoutParams().height = 0;

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {

                if (interpolatedTime > 0.98) {
                    v.getLayoutParams().height = height;
                } else {
                    v.getLayoutParams().height = (int) (height * interpolatedTime);
                }

                v.requestLayout();
            }


            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                callback.onAnimationDone();

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        a.setDuration(speed);
        v.startAnimation(a);
    }

    /**
     * Starts from getMeasuredHeight, so the view must have been measured already; an unmeasured
     * view gives 0, a zero duration and an immediate height of 0. Afterwards the view stays
     * VISIBLE at height 0.
     */
    public static void collapse(final View v, long speed) {
        final int initialHeight = v.getMeasuredHeight();

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {


                if (interpolatedTime > 0.98) {
                    v.getLayoutParams().height = 0;
                } else {
                    // Height shrinks linearly, e.g. initialHeight 200 at t = 0.25 gives 200 - 50 =
                    // 150.
                    v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                }
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setDuration((int) (initialHeight / v.getContext().getResources().getDisplayMetrics().density) * speed);
        v.startAnimation(a);

    }

    /**
     * Like collapse, but on end it sets the view GONE before calling the callback, so the callback
     * finds the view already out of the layout.
     */
    public static void collapseWithCallback(final View v, long speed, final AnimationCallback callback) {
        final int initialHeight = v.getMeasuredHeight();

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {

                if (interpolatedTime > 0.98) {
                    v.getLayoutParams().height = 0;
                } else {
                    v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                }

                v.requestLayout();

            }


            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                v.setVisibility(View.GONE);
                callback.onAnimationDone();

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        a.setDuration((int) (initialHeight / v.getContext().getResources().getDisplayMetrics().density) * speed);
        v.startAnimation(a);
    }

    /**
     * Like collapseWithCallback, but the duration is speed milliseconds whatever the starting
     * height.
     */
    public static void collapseWithCallbackFixed(final View v, long speed, final AnimationCallback callback) {
        final int initialHeight = v.getMeasuredHeight();

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {

                if (interpolatedTime > 0.98) {
                    v.getLayoutParams().height = 0;
                } else {
                    v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                }

                v.requestLayout();

            }


            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                v.setVisibility(View.GONE);
                callback.onAnimationDone();

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        a.setDuration(speed);
        v.startAnimation(a);
    }
}
