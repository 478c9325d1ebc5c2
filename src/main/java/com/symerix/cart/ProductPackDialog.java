/*
 * Shows a pack product as a dialog: a title, an optional thumbnail loaded through the shared
 * Volley image loader, and a list of the pack's contents rendered by PackRowAdapter. Callers
 * create it with newInstance, which stores the title, image URL and product list in the fragment
 * arguments. onCreateView reads them back, binds the views and wires the close icon to dismiss.
 */
package com.symerix.cart;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.symerix.R;
import com.symerix.utils.text.TextCase;
import com.symerix.volley.VolleySingleton;

import java.util.ArrayList;

public class ProductPackDialog extends DialogFragment {
    private String title, imageUrl;
    private ArrayList<CartItem> products;

    /**
     * Values go into the arguments bundle rather than fields so they are restored if the system
     * recreates the fragment; the product list therefore travels as a Serializable.
     */
    static ProductPackDialog newInstance(String title, String imageUrl, ArrayList<CartItem> products) {
        ProductPackDialog fragment = new ProductPackDialog();
        Bundle arguments = new Bundle();
        arguments.putString("title", title);
        arguments.putString("image", imageUrl);
        arguments.putSerializable("products", products);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // request a window without the title
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets only the dialog layout's own drawing show instead
        // of the default window frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View dialogView = inflater.inflate(R.layout.dialog_product_pack, container);

        TextView title;
        ImageView close;
        NetworkImageView thumbImage;
        ListView productList;

        if (getArguments() != null) {
            this.title = getArguments().getString("title");
            this.imageUrl = getArguments().getString("image");
            this.products = (ArrayList<CartItem>)getArguments().getSerializable("products");
        }
        else
            dismiss();

        title = (TextView) dialogView.findViewById(R.id.tv_dialog_pack_title);
        close = (ImageView) dialogView.findViewById(R.id.img_dialog_pack_close);
        thumbImage = (NetworkImageView) dialogView.findViewById(R.id.img_dialog_pack_product);
        productList = (ListView) dialogView.findViewById(R.id.lv_dialog_pack_products);

        title.setText(TextCase.capitalizeWords(this.title));

        // Only a null URL hides the thumbnail; an empty string is still handed to the image view.
        if (this.imageUrl != null)
            thumbImage.setImageUrl(this.imageUrl, VolleySingleton.getInstance(getActivity()).getImageLoader());
        else
            thumbImage.setVisibility(View.GONE);

        thumbImage.setDefaultImageResId(R.drawable.loading_img);
        thumbImage.setErrorImageResId(R.drawable.loading_img_error);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The resource argument is 0 because PackRowAdapter inflates its own row layout in
        // getView.
        productList.setAdapter(new PackRowAdapter(getActivity(), 0, products));
        return dialogView;
    }
}
