/*
 * Shows one address as rows of name, street, city, postcode, region and country, all in the same
 * cached typeface. The address and two display flags come from the arguments built by newInstance.
 * onCreateView reads them and fills the views at once when an address was given. setAddress later
 * swaps the address and refills the same views, so it must run only after onCreateView has set
 * rootView.
 */
package com.symerix.account.addresses;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.symerix.R;
import com.symerix.utils.font.TypefaceCache;
import com.symerix.utils.text.TextCase;

/**
 * Fragment that shows the details of an address
 */

public class AddressDetailFragment extends Fragment {
    /**
     * Context from getActivity, stored when the view is created.
     */
    private Context activity;
    private Address address;
    private View rootView;
    /**
     * Whether the default-address notice may show; true when the argument is absent.
     */
    private boolean boxEnabled;
    /**
     * Invoice mode shows company and VAT number instead of the person's name and always hides the
     * default notice.
     */
    private boolean invoiceMode = false;

    /**
     * Stores the flags with putSerializable; onCreateView reads them back with getBoolean, which
     * accepts the boxed value. Without the invoice argument the fragment stays in normal mode.
     */
    public static AddressDetailFragment newInstance(Address address, boolean boxEnabled) {
        AddressDetailFragment fragment = new AddressDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable("address", address);
        args.putSerializable("box_enable", boxEnabled);
        fragment.setArguments(args);
        return fragment;
    }

    public static AddressDetailFragment newInstance(Address address, boolean boxEnabled, boolean invoiceMode) {
        AddressDetailFragment fragment = new AddressDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable("address", address);
        args.putSerializable("box_enable", boxEnabled);
        args.putSerializable("invoice", invoiceMode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_address_detail, container, false);
        activity = getActivity();
        Bundle args = getArguments();
        // The arguments may be missing or hold a null address; in either case the rows stay
        // unfilled until setAddress supplies one.
        if (args != null
                && args.containsKey("address")){
            address = (Address)args.getSerializable("address");
        }
        if (args != null && args.containsKey("box_enable")){
            boxEnabled = args.getBoolean("box_enable");
        }else{
            boxEnabled = true;
        }
        if (args != null && args.containsKey("invoice")){
            invoiceMode = args.getBoolean("invoice");
        }
        if (address != null){
            bindViews();
        }
        return rootView;
    }

    /**
     * Each call sets every row again, so a second address leaves no stale text. Street and
     * postcode are shown as stored, while city, region and country go through
     * TextCase.capitalizeWords. The notice shows only outside invoice mode, for a default address,
     * with the box enabled; a default address passed as newInstance(address, false) hides it.
     */
    private void bindViews() {
        if (address != null) {
            if (invoiceMode){
                rootView.findViewById(R.id.layout_address_desc_default_message)
                        .setVisibility(View.GONE);
            }else if (address.isDefault() && boxEnabled){
                rootView.findViewById(R.id.layout_address_desc_default_message)
                        .setVisibility(View.VISIBLE);
                ((TextView) rootView.findViewById(R.id.tv_address_desc_default_message_a))
                        .setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", getActivity()), Typeface.NORMAL);
                ((TextView) rootView.findViewById(R.id.tv_address_desc_default_message_b))
                        .setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", getActivity()), Typeface.NORMAL);
            }else{
                rootView.findViewById(R.id.layout_address_desc_default_message)
                        .setVisibility(View.GONE);
            }

            ((TextView) rootView.findViewById(R.id.tv_title_address_desc_name))
                    .setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", getActivity()), Typeface.NORMAL);
            ((TextView) rootView.findViewById(R.id.tv_address_desc_name))
                    .setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", getActivity()), Typeface.NORMAL);
            // Invoice mode gives company (VAT), such as Shop (123); otherwise it gives first name,
            // a space and last name.
            if (invoiceMode){
                ((TextView) rootView.findViewById(R.id.tv_address_desc_name)).setText(
                        address.getCompanyName() + " (" + address.getVatNumber() + ")"
                );
            }else{
                ((TextView) rootView.findViewById(R.id.tv_address_desc_name)).setText(
                        address.getFirstName() + " " + address.getLastName());
            }

            ((TextView) rootView.findViewById(R.id.tv_title_address_desc_street))
                    .setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", getActivity()), Typeface.NORMAL);
            ((TextView) rootView.findViewById(R.id.tv_address_desc_street))
                    .setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", getActivity()), Typeface.NORMAL);
            ((TextView) rootView.findViewById(R.id.tv_address_desc_street)).setText(address.getStreet());

            ((TextView) rootView.findViewById(R.id.tv_title_address_desc_city))
                    .setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", getActivity()), Typeface.NORMAL);
            ((TextView) rootView.findViewById(R.id.tv_address_desc_city))
                    .setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", getActivity()), Typeface.NORMAL);
            ((TextView) rootView.findViewById(R.id.tv_address_desc_city)).setText(
                    TextCase.capitalizeWords(address.getCity()));

            ((TextView) rootView.findViewById(R.id.tv_title_address_desc_zip_code))
                    .setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", getActivity()), Typeface.NORMAL);
            ((TextView) rootView.findViewById(R.id.tv_address_desc_zip_code))
                    .setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", getActivity()), Typeface.NORMAL);
            ((TextView) rootView.findViewById(R.id.tv_address_desc_zip_code)).setText(address.getPostcode());

            ((TextView) rootView.findViewById(R.id.tv_title_address_desc_region))
                    .setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", getActivity()), Typeface.NORMAL);
            ((TextView) rootView.findViewById(R.id.tv_address_desc_region))
                    .setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", getActivity()), Typeface.NORMAL);
            ((TextView) rootView.findViewById(R.id.tv_address_desc_region)).setText(
                    TextCase.capitalizeWords(address.getRegion()));

            ((TextView) rootView.findViewById(R.id.tv_title_address_desc_country))
                    .setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", getActivity()), Typeface.NORMAL);
            ((TextView) rootView.findViewById(R.id.tv_address_desc_country))
                    .setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", getActivity()), Typeface.NORMAL);
            ((TextView) rootView.findViewById(R.id.tv_address_desc_country)).setText(
                    TextCase.capitalizeWords(address.getCountry()));

        }
    }

    /**
     * Replaces the shown address and redraws at once; rootView must already exist, so call it only
     * after the view is created. A null address leaves the rows as they are, and the new address
     * is not written back to the arguments.
     */
    public void setAddress(Address address){
        this.address = address;
        bindViews();
    }


}
