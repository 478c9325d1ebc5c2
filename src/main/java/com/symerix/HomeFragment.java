package com.symerix;

import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.symerix.catalog.products.Product;
import com.symerix.prefs.AppPreferences;
import com.symerix.volley.VolleySingleton;

import java.util.ArrayList;

/**
 * Pantalla inicial: el slider de imágenes, las listas de productos en campaña y de novedades, los
 * accesos al catálogo, destacados y alertas, y los avisos de referidos y de novedades. Los
 * listeners que están junto a MainActivity leen sus campos homeData, context, viewFlipper y
 * gestureDetector.
 */
public class HomeFragment extends Fragment {

    HomeData homeData;
    /**
     * Set in onCreateView, so it is null until the view exists.
     */
    Context context;
    ViewFlipper viewFlipper;
    GestureDetector gestureDetector;

    /**
     * The home data travels in the arguments, so it survives a recreation of the fragment.
     */
    public static HomeFragment newInstance(HomeData homeData) {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        args.putSerializable("main_data", homeData);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            homeData = (HomeData) getArguments().getSerializable("main_data");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        setupSlider(view);

        // Product strips: a missing or empty list hides its whole block.
        setupProductStrip(inflater, view.findViewById(R.id.layout_home_campaign),
                (LinearLayout) view.findViewById(R.id.layout_home_campaign_products),
                homeData != null ? homeData.getCampaignProducts() : null, true);
        setupProductStrip(inflater, view.findViewById(R.id.layout_home_new),
                (LinearLayout) view.findViewById(R.id.layout_home_new_products),
                homeData != null ? homeData.getNewProducts() : null, false);

        // Buttons
        view.findViewById(R.id.tv_home_catalog).setOnClickListener(new OpenCatalogListener(this));
        view.findViewById(R.id.tv_home_featured).setOnClickListener(new OpenFeaturedProductsListener(this));
        view.findViewById(R.id.tv_home_alerts).setOnClickListener(new OpenAlertsListener(this));
        view.findViewById(R.id.tv_home_new_see_all).setOnClickListener(new OpenFeaturedProductsAltListener(this));

        setupBanners(view);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Auto flip every 5 s while the screen is shown.
        if (viewFlipper != null && viewFlipper.getChildCount() > 1) {
            viewFlipper.setFlipInterval(5000);
            viewFlipper.startFlipping();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (viewFlipper != null) {
            viewFlipper.stopFlipping();
        }
    }

    /**
     * One image per slider item, in the order of getSliders(), because SliderGestureListener uses
     * the displayed child index as the index into that list.
     */
    private void setupSlider(View view) {
        viewFlipper = (ViewFlipper) view.findViewById(R.id.vf_home_slider);
        ArrayList<SliderItem> sliders = homeData != null ? homeData.getSliders() : null;
        if (sliders == null || sliders.isEmpty()) {
            viewFlipper.setVisibility(View.GONE);
            return;
        }

        ImageLoader imageLoader = VolleySingleton.getInstance(context).getImageLoader();
        for (int i = 0; i < sliders.size(); i++) {
            NetworkImageView image = new NetworkImageView(context);
            image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setDefaultImageResId(R.drawable.loading_img);
            image.setErrorImageResId(R.drawable.loading_img_error);
            image.setImageUrl(sliders.get(i).getImageUrl(), imageLoader);
            viewFlipper.addView(image);
        }

        viewFlipper.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_in_right));
        viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_out_left));
        viewFlipper.setFlipInterval(5000);

        // Taps open the slide's target and swipes change the slide.
        gestureDetector = new GestureDetector(context, new SliderGestureListener(this));
        viewFlipper.setOnTouchListener(new TouchEventForwarder(this));
    }

    /**
     * Fills a horizontal strip with one tile per product. Each tile opens the product page with
     * its position in the list.
     */
    private void setupProductStrip(LayoutInflater inflater, View block, LinearLayout strip,
                                   ArrayList<Product> products, boolean campaign) {
        if (products == null || products.isEmpty()) {
            block.setVisibility(View.GONE);
            return;
        }

        ImageLoader imageLoader = VolleySingleton.getInstance(context).getImageLoader();
        for (int i = 0; i < products.size(); i++) {
            Product product = products.get(i);
            View tile = inflater.inflate(R.layout.row_home_product, strip, false);

            NetworkImageView image = (NetworkImageView) tile.findViewById(R.id.img_home_product);
            image.setDefaultImageResId(R.drawable.loading_img);
            image.setErrorImageResId(R.drawable.loading_img_error);
            image.setImageUrl(product.getImage(), imageLoader);
            ((TextView) tile.findViewById(R.id.tv_home_product_name)).setText(product.getName());
            ((TextView) tile.findViewById(R.id.tv_home_product_price)).setText(product.getPrice());

            // The old price shows only when it is set and differs from the price.
            TextView oldPrice = (TextView) tile.findViewById(R.id.tv_home_product_old_price);
            if (product.getOldPrice() == null || product.getOldPrice().matches("")
                    || product.getOldPrice().matches("null") || product.getOldPrice().equals(product.getPrice())) {
                oldPrice.setVisibility(View.GONE);
            } else {
                oldPrice.setText(product.getOldPrice());
                oldPrice.setPaintFlags(oldPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }

            if (campaign) {
                tile.setOnClickListener(new CampaignProductClickListener(this, i));
            } else {
                tile.setOnClickListener(new NewProductClickListener(this, i));
            }
            strip.addView(tile);
        }
    }

    /**
     * At most one banner shows, and only until one was dismissed (a timestamp is stored): the
     * referral banner for a logged-in user, the timestamp banner for a guest. Each expands once
     * laid out; a tap stores the timestamp and collapses it.
     */
    private void setupBanners(View view) {
        AppPreferences prefs = new AppPreferences(context);
        if (prefs.getLastTimestamp() != 0) {
            return;
        }

        if (prefs.isLogged()) {
            LinearLayout referralsLayout = (LinearLayout) view.findViewById(R.id.layout_home_referrals);
            referralsLayout.setVisibility(View.VISIBLE);
            referralsLayout.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutHeightListener(this, referralsLayout));
            // The banner opens the referrals screen; its close icon only dismisses it.
            referralsLayout.setOnClickListener(new ReferralsAnimateListener(this, referralsLayout));
            view.findViewById(R.id.img_home_referrals_close).setOnClickListener(new TimestampAnimateListener(this, referralsLayout));
        } else {
            LinearLayout timestampLayout = (LinearLayout) view.findViewById(R.id.layout_home_timestamp);
            timestampLayout.setVisibility(View.VISIBLE);
            timestampLayout.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutHeightAltListener(this, timestampLayout));
            timestampLayout.setOnClickListener(new TimestampLayoutClickListener(this, timestampLayout));
        }
    }
}
