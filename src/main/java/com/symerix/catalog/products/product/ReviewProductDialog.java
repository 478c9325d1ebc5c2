/*
 * Shows a prompt dialog whose cancel button closes it and whose OK button opens
 * ReviewProductActivity. newInstance stores the ProductReviews in the fragment arguments,
 * onCreateDialog reads it back into reviewSummary, and the OK button passes that same object on as
 * the data extra before dismissing.
 */
package com.symerix.catalog.products.product;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.symerix.R;
import com.symerix.utils.reviews.ProductReviews;

public class ReviewProductDialog extends android.support.v4.app.DialogFragment {

    ProductReviews reviewSummary;

    public ReviewProductDialog() {
    }

    /**
     * Keeping the data in the arguments rather than only in a field lets it come back when the
     * fragment is recreated; putSerializable requires ProductReviews to be Serializable.
     */
    static ReviewProductDialog newInstance(ProductReviews product) {
        ReviewProductDialog f = new ReviewProductDialog();
        Bundle args = new Bundle();
        args.putSerializable("dataToReview", product);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature must be removed before any content is set, which is why it happens
        // here on the bare dialog; the transparent window lets the inflated layout supply the
        // visible background.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        Bundle args = getArguments();
        if (args != null && args.containsKey("dataToReview")) {
            reviewSummary = (ProductReviews) args.getSerializable("dataToReview");
        }
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_review_product, container);
        view.findViewById(R.id.tv_dialog_review_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        view.findViewById(R.id.tv_dialog_review_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), ReviewProductActivity.class);
                // If the arguments lacked the key, reviewSummary is null and the activity receives
                // a null extra.
                intent.putExtra("data", reviewSummary);
                startActivity(intent);
                dismiss();
            }
        });
        return view;
    }
}
