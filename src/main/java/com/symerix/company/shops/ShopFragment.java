package com.symerix.company.shops;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.symerix.R;
import com.symerix.utils.text.TextCase;
import com.symerix.volley.VolleySingleton;

/**
 * Detail of one shop: image, address, telephone and opening hours, plus a row that opens
 * ShopAvailabilityActivity to check a product's stock in this shop. The shop travels in the
 * arguments, so a recreated fragment shows it again without a request.
 */
public class ShopFragment extends Fragment {

    private ShopParser shop;

    public ShopFragment() {
    }

    public static ShopFragment newInstance(ShopParser shop) {
        ShopFragment fragment = new ShopFragment();
        Bundle args = new Bundle();
        args.putSerializable("shop", shop);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_shop, container, false);

        shop = (ShopParser) getArguments().getSerializable("shop");

        NetworkImageView imageView = (NetworkImageView) rootView.findViewById(R.id.img_shop_image);
        imageView.setImageUrl(shop.getImageUrl(), VolleySingleton.getInstance(getActivity()).getImageLoader());
        imageView.setDefaultImageResId(R.drawable.loading_img);
        imageView.setErrorImageResId(R.drawable.loading_img_error);

        // Same address lines as the shop list rows, e.g. "Gran Via 1" and "28001 - Madrid (Madrid)".
        if (shop.getAddress() != null) {
            ((TextView) rootView.findViewById(R.id.tv_shop_address_a)).setText(TextCase.capitalizeWords(shop.getAddress().getStreet()));
            ((TextView) rootView.findViewById(R.id.tv_shop_address_b)).setText(shop.getAddress().getPostcode() + " - " + TextCase.capitalizeWords(shop.getAddress().getCity()) + " (" + TextCase.capitalizeWords(shop.getAddress().getRegion()) + ")");
        }

        // Tapping the number opens the dialer with it, trimmed, as the contact screen's phone row
        // does.
        TextView telephoneView = (TextView) rootView.findViewById(R.id.tv_shop_telephone);
        telephoneView.setText(shop.getTelephone());
        rootView.findViewById(R.id.layout_shop_telephone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent dialIntent = new Intent(Intent.ACTION_DIAL);
                dialIntent.setData(Uri.parse("tel:" + shop.getTelephone().trim()));
                startActivity(dialIntent);
            }
        });

        ((TextView) rootView.findViewById(R.id.tv_shop_timetable_week)).setText(shop.getTimetableMondayToFriday());
        ((TextView) rootView.findViewById(R.id.tv_shop_timetable_saturday)).setText(shop.getTimetableSaturday());

        // ShopAvailabilityActivity needs this shop in its "shop" extra; it then asks for a product
        // through the search.
        rootView.findViewById(R.id.layout_shop_availability).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent().setClass(getActivity(), ShopAvailabilityActivity.class);
                intent.putExtra("shop", shop);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
            }
        });

        return rootView;
    }
}
