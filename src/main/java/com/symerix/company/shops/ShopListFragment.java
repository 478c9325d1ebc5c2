/*
 * Shows a list of shops fetched from a remote service, filtered by the country, region and
 * position passed in the fragment arguments. onCreateView reads those arguments and starts the
 * request when no list is held yet. The Volley response listener flattens the paged result into
 * the shops list, sorts it by distance and binds it through ShopListAdapter. Row taps go to the
 * host activity when it implements OnShopSelectedListener. The shops field must stay the same list
 * the adapter was built from, because clicks index into it.
 */
package com.symerix.company.shops;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.symerix.R;
import com.symerix.prefs.AppPreferences;
import com.symerix.volley.HeaderJsonRequest;
import com.symerix.volley.VolleySingleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopListFragment extends Fragment {
    private Context context;

    /**
     * Null until the first successful response; once it is set, onCreateView shows it again
     * instead of requesting.
     */
    ArrayList<ShopParser> shops;
    private ListView listView;
    ProgressBar progressBar;
    TextView emptyText;
    private String country;
    private String region;
    private String coordinates;

    /**
     * Stays null when the activity does not implement the interface, and clicks are then ignored.
     */
    OnShopSelectedListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (OnShopSelectedListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface
        }
    }

    public ShopListFragment() {
    }

    /**
     * All three keys are always put, even when their values are null, so onCreateView's key checks
     * pass for fragments built here.
     */
    public static ShopListFragment newInstance(String country, String region, String coordinates) {
        ShopListFragment fragment = new ShopListFragment();
        Bundle args = new Bundle();
        args.putString("country", country);
        args.putString("region", region);
        args.putString("coordinates", coordinates);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_shop_list, container, false);

        // displayShops builds the adapter only when this context is non-null.
        context = getActivity();
        AppPreferences preferences = new AppPreferences(context);

        progressBar = (ProgressBar) rootView.findViewById(R.id.pb_shop_list_loading);
        progressBar.setVisibility(View.VISIBLE);
        emptyText = (TextView) rootView.findViewById(R.id.tv_shop_list_empty);
        emptyText.setVisibility(View.GONE);
        listView = (ListView) rootView.findViewById(R.id.lv_shop_list);
        listView.setFastScrollEnabled(true);

        if (shops == null) {
            Bundle arguments = getArguments();
            // Only region and coordinates are checked. Values that are null stay null, and
            // requestShops then leaves them out of the query.
            if (arguments != null && arguments.containsKey("region") && arguments.containsKey("coordinates")) {
                country = arguments.getString("country");
                region = arguments.getString("region");
                coordinates = arguments.getString("coordinates");
            }
            requestShops();
        } else {
            displayShops();
        }

        return rootView;
    }

    private final Response.Listener<JSONObject> shopsResponseListener = new Response.Listener<JSONObject>() {

        @Override
        public void onResponse(JSONObject response) {
            progressBar.setVisibility(View.GONE);
            try {
                // A result object with error set to true carries a readable description, which
                // replaces the empty-list text.
                if (response.optJSONObject("result").optBoolean("error")) {
                    String message = response.optJSONObject("result").optString("description");
                    emptyText.setText(message);
                    emptyText.setVisibility(View.VISIBLE);
                } else {
                    emptyText.setVisibility(View.GONE);
                    // Shops arrive as pages: shops_pages is an array of objects, each holding a
                    // shops_page array.
                    JSONObject data = response.optJSONObject("response");
                    JSONArray jsonShops = data.optJSONArray("shops_pages");
                    loadShops(jsonShops);
                }
            } catch (Exception errors) {
                emptyText.setVisibility(View.VISIBLE);
            }
        }
    };

    private final Response.ErrorListener shopsErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            progressBar.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Flattens all pages in order into a fresh list, then sorts and displays it, replacing any
     * earlier list.
     */
    final void loadShops(JSONArray jsonShops) {
        shops = new ArrayList<>();
        for (int j = 0; j < jsonShops.length(); j++) {
            JSONObject jsonPage = jsonShops.optJSONObject(j);
            JSONArray jsonShopPage = jsonPage.optJSONArray("shops_page");
            for (int i = 0; i < jsonShopPage.length(); i++) {
                JSONObject jsonShop = jsonShopPage.optJSONObject(i);
                ShopParser shop = ShopParser.fromJson(jsonShop);
                shops.add(shop);
            }
        }
        // Sorts ascending by distance. Collections.sort is stable, so shops with equal distances
        // keep the server's order, including all shops with none: distances "2.5", null and "0.8"
        // end up as 0.8, 2.5, then the shop with no distance.
        Collections.sort(shops, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                ShopParser a = (ShopParser) lhs;
                ShopParser b = (ShopParser) rhs;
                return compareByDistance(a, b);
            }

            public int compareByDistance(ShopParser a, ShopParser b) {
                // Shops with no distance, or with one that doesn't parse as a float, sort after
                // every other shop.
                return Float.compare(parseDistance(a), parseDistance(b));
            }

            private float parseDistance(ShopParser shop) {
                if (shop.getDistance() != null) {
                    try {
                        return Float.parseFloat(shop.getDistance());
                    } catch (Exception e) {
                        // Treated as missing below.
                    }
                }
                return Float.POSITIVE_INFINITY;
            }
        });
        displayShops();
    }

    private void displayShops() {
        if (context != null) {
            // The adapter wraps the shops list itself, so a click position indexes the same list.
            ShopListAdapter adapter = new ShopListAdapter(context, 0, shops);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (listener != null) {
                        listener.onShopSelected(shops.get(position));
                    }
                }
            });
            // The progress bar is hidden here too, because this path runs without any response
            // when an existing list is shown again.
            progressBar.setVisibility(View.GONE);
        }
    }

    public ArrayList<ShopParser> getShops() {
        return shops;
    }

    /**
     * Appends each non-null filter to the query, using ? for the first one and & for the rest:
     * country "ES", no region and coordinates "p" give ?country=ES&position=p.
     */
    private void requestShops() {
        String url = "https://api.store.example/v1/wsshops/shops";
        if (country != null) {
            url = url + "?country=" + country;
        }
        if (region != null) {
            if (country != null) {
                url = url + "&region=" + region;
            } else {
                url = url + "?region=" + region;
            }
        }
        if (coordinates != null) {
            if (region == null && country == null) {
                url = url + "?position=" + coordinates;
            } else {
                url = url + "&position=" + coordinates;
            }
        }
        HeaderJsonRequest request = new HeaderJsonRequest(getActivity(), Request.Method.GET, url, null, null, shopsResponseListener, shopsErrorListener);
        VolleySingleton.getInstance(getActivity()).getRequestQueue().add(request);
    }
}
