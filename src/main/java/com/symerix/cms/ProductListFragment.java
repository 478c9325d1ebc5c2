/*
 * Loads and lists one kind of products, chosen by the type argument: recommended, new, top sellers
 * or a campaign's products. The static factories pack type, an id and an optional section into the
 * arguments. onCreateView unpacks them, reading the id as a campaign for CAMP_PRODUCTS and as a
 * category otherwise. It then fetches, or re-shows products kept from an earlier view.
 * fetchProducts queues a GET on the shared Volley queue; responseListener parses the JSON, and
 * showProducts binds the list and wires row clicks to ProductActivity.
 */
package com.symerix.cms;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.symerix.R;
import com.symerix.catalog.products.Product;
import com.symerix.catalog.products.ProductAdapter;
import com.symerix.catalog.products.product.ProductActivity;
import com.symerix.prefs.AppPreferences;
import com.symerix.volley.HeaderJsonRequest;
import com.symerix.volley.VolleySingleton;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductListFragment extends Fragment
{
    /**
     * These type codes are stored under the type argument. They select the URL in fetchProducts,
     * the adapter setup in showProducts and the list_source extra on click.
     */
    public static final int RECOMMENDED = 0;
    public static final int NEW = 1;
    public static final int TOPS = 2;
    public static final int CAMP_PRODUCTS = 3;

    private ListView listView;
    private String categoryId;
    private String campaignId;
    private String sectionId;

    private  AppPreferences preferences;

    ProgressBar progressBar;
    TextView emptyView;

    private Context context;

    /**
     * Kept for as long as the fragment instance lives, so a recreated view reuses it instead of
     * fetching again; null means nothing is loaded yet.
     */
    ArrayList<Product> products;
    /**
     * Stays 0, that is RECOMMENDED, when the arguments carry no type.
     */
    int type;

    public static ProductListFragment newInstance(int type)
    {
        ProductListFragment fragment = new ProductListFragment();

        Bundle arg = new Bundle();
        arg.putInt("type", type);
        fragment.setArguments(arg);

        return fragment;
    }

    public static ProductListFragment newInstance(int type, String categoryId)
    {
        ProductListFragment fragment = new ProductListFragment();

        Bundle arg = new Bundle();
        arg.putInt("type", type);
        arg.putString("id", categoryId);
        fragment.setArguments(arg);

        return fragment;
    }

    // Instance with filtered section
    public static ProductListFragment newInstance(int type, String idTag, String sectionTag)
    {
        ProductListFragment fragment = new ProductListFragment();

        Bundle arg = new Bundle();
        arg.putInt("type", type);
        arg.putString("id", idTag);
        arg.putString("section_id", sectionTag);
        fragment.setArguments(arg);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle b)
    {
        View v = inflater.inflate(R.layout.fragment_cms_products, container, false);
        context = getActivity();
        preferences = new AppPreferences(context);

        progressBar = (ProgressBar) v.findViewById(R.id.pb_cms_products_loading);
        progressBar.setVisibility(View.VISIBLE);

        emptyView   = (TextView) v.findViewById(R.id.tv_cms_products_empty);
        emptyView.setVisibility(View.GONE);

        listView = (ListView) v.findViewById(R.id.lv_cms_products);

        Bundle arg = getArguments();
        if (arg != null && arg.containsKey("type")) {
            type = arg.getInt("type");
        }
        if (arg != null && arg.containsKey("id")) {
            // The type is read first because it decides whether the id is stored as a campaign id
            // or a category id.
            if (type == CAMP_PRODUCTS) {
                campaignId = arg.getString("id");
            } else {
                categoryId = arg.getString("id");
            }
        }
        if (arg != null && arg.containsKey("section_id")) {
            sectionId = arg.getString("section_id");
        }

        // On first creation products is null and a request goes out; after the view is recreated,
        // the loaded list is rebound without a new request.
        if (products == null) {
            fetchProducts();
        } else {
            showProducts();
        }
        return v;
    }

    private void parseProducts(JSONArray data)
    {
        // A fresh list replaces the old one. Items whose JSON fails to parse are logged and
        // skipped, so the list may be shorter than the array.
        products = new ArrayList<>();
        // A null array, such as from a missing response field, throws here; onResponse catches it
        // and shows the empty view.
        int len  = data.length();

        for(int i=0 ; i<len ; i++) {
            try {
                Product p = Product.fromJson(data.getJSONObject(i));
                products.add(p);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        showProducts();
    }

    private void showProducts()
    {
        if (context != null) {
            ProductAdapter adapter;
            // Top sellers pass 2 as the extra adapter argument and set showNameOnly; every other
            // type uses the three-argument constructor.
            if (type == TOPS) {
                adapter = new ProductAdapter(context, 0, products, 2);
                adapter.showNameOnly = true;
            } else {
                adapter = new ProductAdapter(context, 0, products);
            }
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    String source;
                    Intent intent = new Intent().setClass(getActivity(), ProductActivity.class);
                    // The row position indexes products directly, so the adapter's rows must keep
                    // the list's order.
                    intent.putExtra("id_product", products.get(position).getId());
                    switch (type) {
                        case CAMP_PRODUCTS:
                            source = "Campaign List";
                            intent.putExtra("list_source", source);
                            break;
                        case NEW:
                            source = "New List";
                            intent.putExtra("list_source", source);
                            break;
                        case TOPS:
                            source = "Best Sellers List";
                            intent.putExtra("list_source", source);
                            break;
                        case RECOMMENDED:
                            source = "Recommended List";
                            intent.putExtra("list_source", source);
                            break;
                        default:
                            break;
                    }
                    // list_position is 1-based, so the first row sends 1.
                    intent.putExtra("list_position", position+1);

                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
                }
            });

            progressBar.setVisibility(View.GONE);
        }
    }

    private void fetchProducts()
    {
        String url  = "https://api.shop.example/v1/";
        int method  = 0; // GET
        // The section stored in preferences is the default, and a section_id argument overrides
        // it.
        String section = preferences.getSectionId();

        if (sectionId != null) {
            section = sectionId;
        }

        switch (type) {
            case RECOMMENDED:
                url += "wscms/recommendedproducts"+"?section="+section;
                break;
            case NEW:
                url += "wscms/newproducts"+"?section="+section;
                break;
            case TOPS:
                url += "wstop/top"+"?section="+section;
                break;
            case CAMP_PRODUCTS:
                // Campaign requests send the section as the s parameter and add campaign_tag,
                // while the other types use section.
                url += "wsfilter/campaigns"+"?s="+section+"&campaign_tag="+campaignId;
                break;
            default:
                break;
        }

        // Each case already starts a query string, so the category parameter joins it with &.
        if (categoryId != null) {
            url+= "&category="+categoryId;
        }

        // Success and failure go to responseListener and errorListener. These are final fields set
        // when the fragment is constructed, so they exist before any fetch.
        HeaderJsonRequest request = new HeaderJsonRequest(
                getActivity(), method, url, null, null, responseListener, errorListener);

        VolleySingleton.getInstance(getActivity()).getRequestQueue().add(request);
    }

    private final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>()
    {
        @Override
        public void onResponse(JSONObject response)
        {
            progressBar.setVisibility(View.GONE);
            try {
                // A missing result object throws here and lands in the catch, which shows the
                // empty view with its current text.
                if(response.optJSONObject("result").optBoolean("error")) {
                    emptyView.setText(response.optJSONObject("result").optString("description"));
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);

                    // Campaign responses nest the array in response.products. If response is not
                    // an object, the code falls back to reading response itself as an array, as
                    // for the other types.
                    if (type == CAMP_PRODUCTS && response.optJSONObject("response") != null) {
                        parseProducts(response.optJSONObject("response").optJSONArray("products"));
                    } else {
                        parseProducts(response.optJSONArray("response"));
                    }
                }
            } catch (Exception e) {
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    };
    private final Response.ErrorListener errorListener = new Response.ErrorListener()
    {
        @Override
        public void onErrorResponse(VolleyError error)
        {
            // Network or server errors hide the spinner and show the empty view without changing
            // its text.
            progressBar.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    };
}
