/*
 * Turns gestures on the home screen's image slider into actions. A confirmed single tap opens the
 * screen tied to the displayed slide, and a long enough horizontal fling moves the slider
 * backwards or forwards. The listener reads the fragment's viewFlipper and homeData at event time,
 * so both must be in place before the detector delivers events. The index from
 * viewFlipper.getDisplayedChild() is also used as the index into homeData.getSliders(), so the
 * flipper's children must follow the slider list order. After each handled fling, automatic
 * flipping is restarted with a 5000 ms interval.
 */
package com.symerix;

import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.symerix.catalog.filters.ProductsFilterActivity;
import com.symerix.catalog.products.product.ProductActivity;
import com.symerix.cms.CampaignProductsActivity;

/**
 * Maneja los gestos en el slider principal para cambiar de foto o para seleccionar
 * alguna relacionada con algún producto en particular.
 */
class SliderGestureListener extends GestureDetector.SimpleOnGestureListener {
    /**
     * Only a reference to the fragment is held, so a homeData replaced on the fragment is picked
     * up on the next gesture.
     */
    final HomeFragment fragment;

    SliderGestureListener(HomeFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        int position = fragment.viewFlipper.getDisplayedChild();

        // The slide's type chooses the destination. Types 1 to 4 each start an activity. Type 0
        // and any other value fall to default and do nothing, yet the tap is still reported as
        // consumed.
        switch (fragment.homeData.getSliders().get(position).getType()) {
            case 1:
                Intent intentProduct = new Intent().setClass(fragment.context,
                        ProductActivity.class);
                Bundle bundleProduct = new Bundle();
                bundleProduct.putString("id_product", fragment.homeData.getSliders()
                        .get(position).getPayload());
                bundleProduct
                        .putString("list_source", "Main Window Slide List");
                // The position passed on is 1-based: the first slide is sent as list_position 1.
                bundleProduct.putInt("list_position", position + 1);
                intentProduct.putExtras(bundleProduct);
                fragment.startActivity(intentProduct);
                // The fade transition is applied only when the fragment has an activity attached.
                if (fragment.getActivity() != null) {
                    fragment.getActivity().overridePendingTransition(
                            R.anim.fade_in_horiz, R.anim.fade_out_horiz);
                }
                break;
            case 2:
                Intent intentManufacturer = new Intent().setClass(
                        fragment.getActivity(), ProductsFilterActivity.class);
                // For types 2 and 3 the payload is the filter id and the slide title is the filter
                // name; only filter_type differs between the two cases.
                intentManufacturer.putExtra("filter_id", fragment.homeData
                        .getSliders().get(position).getPayload());
                intentManufacturer.putExtra("filter_name", fragment.homeData
                        .getSliders().get(position).getTitle());
                intentManufacturer.putExtra("filter_type",
                        "wsfilter/manproducts");
                fragment.startActivity(intentManufacturer);
                fragment.getActivity().overridePendingTransition(
                        R.anim.fade_in_horiz, R.anim.fade_out_horiz);

                break;
            case 3:
                Intent intentCategory = new Intent().setClass(
                        fragment.getActivity(), ProductsFilterActivity.class);
                intentCategory.putExtra("filter_id", fragment.homeData.getSliders()
                        .get(position).getPayload());
                intentCategory.putExtra("filter_name", fragment.homeData.getSliders()
                        .get(position).getTitle());
                intentCategory.putExtra("filter_type", "wsfilter/catproducts");
                fragment.startActivity(intentCategory);
                fragment.getActivity().overridePendingTransition(
                        R.anim.fade_in_horiz, R.anim.fade_out_horiz);
                break;
            case 4:
                Intent intentCampaign = new Intent().setClass(fragment.context,
                        CampaignProductsActivity.class);
                Bundle bundleCampaign = new Bundle();
                bundleCampaign.putString("id_campaign", fragment.homeData.getSliders()
                        .get(position).getPayload());
                bundleCampaign.putString("name_campaign", fragment.homeData
                        .getSliders().get(position).getTitle());
                intentCampaign.putExtras(bundleCampaign);
                fragment.startActivity(intentCampaign);
                if (fragment.getActivity() != null) {
                    fragment.getActivity().overridePendingTransition(
                            R.anim.fade_in_horiz, R.anim.fade_out_horiz);
                }
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        // With no slides, or a single slide, a fling does nothing and returns false, so the event
        // is not consumed.
        if (fragment.homeData.getSliders() == null
                || fragment.homeData.getSliders().size() <= 1) {
            return false;
        }
        try {
            // A fling counts only if it moves more than 120 pixels horizontally and is faster than
            // 200 pixels per second. For example, a move from x 100 to x 300 at 800 px/s is a
            // right swipe and shows the previous slide.
            if (e2.getX() - e1.getX() > 120 && Math.abs(velocityX) > 200) {
                // Automatic flipping is stopped first so the timer cannot advance the slider
                // during the manual change; it is started again at the end of the branch.
                fragment.viewFlipper.stopFlipping();
                Animation aIn = AnimationUtils.loadAnimation(
                        fragment.getActivity(), R.anim.slide_in_left);
                // Al terminar, se restablecen las animaciones hacia la izquierda
                aIn.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation arg0) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation arg0) {
                    }

                    // ViewFlipper's automatic flips go forward, so after this backward slide ends
                    // the right-to-left animations are restored. Without this, later automatic
                    // flips would animate in the swiped-back direction.
                    @Override
                    public void onAnimationEnd(Animation arg0) {
                        Animation bIn = AnimationUtils.loadAnimation(
                                fragment.getActivity(), R.anim.slide_in_right);
                        Animation bOut = AnimationUtils.loadAnimation(
                                fragment.getActivity(), R.anim.slide_out_left);
                        fragment.viewFlipper.setInAnimation(bIn);
                        fragment.viewFlipper.setOutAnimation(bOut);
                        fragment.viewFlipper.setFlipInterval(5000);
                        fragment.viewFlipper.startFlipping();
                    }

                });
                Animation aOut = AnimationUtils.loadAnimation(
                        fragment.getActivity(), R.anim.slide_out_right);
                fragment.viewFlipper.setInAnimation(aIn);
                fragment.viewFlipper.setOutAnimation(aOut);
                fragment.viewFlipper.showPrevious();
                fragment.viewFlipper.setFlipInterval(5000);
                fragment.viewFlipper.startFlipping();
                return true;
            } else if (e1.getX() - e2.getX() > 120
                    && Math.abs(velocityX) > 200) {
                fragment.viewFlipper.stopFlipping();

                // A left swipe, for example from x 300 to x 100, uses the forward animations and
                // shows the next slide.
                Animation aIn = AnimationUtils.loadAnimation(
                        fragment.getActivity(), R.anim.slide_in_right);
                Animation aOut = AnimationUtils.loadAnimation(
                        fragment.getActivity(), R.anim.slide_out_left);
                fragment.viewFlipper.setInAnimation(aIn);
                fragment.viewFlipper.setOutAnimation(aOut);
                fragment.viewFlipper.showNext();
                fragment.viewFlipper.setFlipInterval(5000);
                fragment.viewFlipper.startFlipping();
                return true;
            }
        } catch (Exception ex) {
            // Any exception during the slide change is printed, and the fling falls through to
            // return false, so it is reported as not consumed.
            ex.printStackTrace();
        }
        return false;
    }
}
