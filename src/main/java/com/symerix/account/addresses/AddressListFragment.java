/*
 * Shows a list of addresses and opens the detail screen for the tapped one. The list comes either
 * from the "addresses" argument, which onCreateView reads only while the field is still null, or
 * from setAddresses, which swaps in a new adapter. The click listener reads the same list the
 * adapter shows, so a row's position indexes it directly.
 */
package com.symerix.account.addresses;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.symerix.R;
import com.symerix.utils.font.TypefaceCache;

import java.io.Serializable;
import java.util.ArrayList;

public class AddressListFragment extends Fragment {

    /**
     * Set in onCreateView and used later as the Context for the adapter and for the detail Intent.
     */
    Context activity;

    ArrayList<Address> addresses;

    private ListView listView;
    private AddressListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_address_list, container, false);

        activity = getActivity();

        // The argument is not read when a list is already held, so a list given through
        // setAddresses survives a rebuild of the view.
        if (addresses == null) {
            Bundle bundle = getArguments();
            if (bundle != null) {
                if (bundle.containsKey("addresses")) {
                    addresses = (ArrayList<Address>) bundle.getSerializable("addresses");
                }
            }
        }

        TextView alertDescView = (TextView) view.findViewById(R.id.tv_address_list_alert_desc);
        alertDescView.setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", getActivity()), Typeface.NORMAL);

        listView = (ListView) view.findViewById(R.id.lv_address_list);
        listView.setOnItemClickListener (new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                Intent intent = new Intent().setClass(activity, AddressDetailActivity.class);
                intent.putExtra("address", (Serializable) addresses.get(position));
                // The detail screen receives the address's default flag as "box_enabled",
                // alongside the address itself.
                intent.putExtra("box_enabled", addresses.get(position).isDefault());
                startActivity(intent);
                if (getActivity() != null)
                    getActivity().overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
            }
        });

        // With no list, the ListView stays without an adapter until setAddresses is called.
        if (addresses != null) {
            adapter = new AddressListAdapter(activity, 0, addresses);
            listView.setAdapter(adapter);
        }

        return view;
    }


    /**
     * Must run after onCreateView, because it uses listView and activity, which are set there.
     */
    public void setAddresses (ArrayList<Address> addresses) {
        this.addresses = addresses;

        adapter = new AddressListAdapter(activity, 0, addresses);
        listView.setAdapter(adapter);

        adapter.notifyDataSetChanged();
    }

}
