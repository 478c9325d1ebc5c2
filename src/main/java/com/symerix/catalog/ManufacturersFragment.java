/*
 * Shows a fast-scrolling list of manufacturers for the user's current section, and opens a
 * filtered product screen when one is tapped. onCreateView reads preferences, then either queues a
 * GET request through the shared Volley queue or, when manufacturers already holds a parsed list,
 * binds it again. The response listener checks the result block and passes the response array to
 * parseManufacturers, which builds the list, sorts it by name and shows it. The listeners use
 * loadingBar and emptyView, which onCreateView assigns before any request is queued.
 */
package com.symerix.catalog;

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

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.symerix.R;
import com.symerix.catalog.filters.ProductsFilterActivity;
import com.symerix.prefs.AppPreferences;
import com.symerix.utils.analytics.AnalyticsTracker;
import com.symerix.volley.HeaderJsonRequest;
import com.symerix.volley.VolleySingleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManufacturersFragment extends Fragment {
	/**
	 * Assigned in onCreateView and read by fetchManufacturers, which therefore has to run after
	 * that assignment.
	 */
	private AppPreferences settings; 
	private Context context;
	
	private ListView listView;
	
	/**
	 * Null until the first response is parsed. It is kept across view recreation on the same
	 * instance, so the list is not fetched again.
	 */
	ArrayList<Manufacturer> manufacturers;
	
	ProgressBar loadingBar;
	TextView emptyView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_manufacturers, container, false);
		context = getActivity();
		
		// Get user preferences
		settings = new AppPreferences(context);
		
		loadingBar = (ProgressBar) view.findViewById(R.id.pb_manufacturers_loading);
		loadingBar.setVisibility(View.VISIBLE);

		emptyView = (TextView) view.findViewById(R.id.tv_manufacturers_empty);
		emptyView.setVisibility(View.GONE);

		listView = (ListView) view.findViewById(R.id.lv_manufacturers);
		listView.setFastScrollEnabled(true);
		
		if (manufacturers == null) {
			fetchManufacturers();
		} else {
			showList();
		}
		
		return view;
	}
	
	/**
	 * Entries that fail to read as JSON objects are logged and dropped, so the sorted list can be
	 * shorter than the array.
	 */
	final void parseManufacturers(JSONArray manufacturersJson) {
		manufacturers = new ArrayList<Manufacturer>();
		int manufacturersCount = manufacturersJson.length();
		for (int i = 0; i < manufacturersCount; i++) {
			Manufacturer ing;
			try {
				ing = Manufacturer.fromJson(manufacturersJson.getJSONObject(i));
				manufacturers.add(ing);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// Sorting happens after parsing and before binding, which fixes the row order that the
		// click listener relies on when it indexes manufacturers by position.
		Collections.sort(manufacturers, new ManufacturerComparator(this));
		
		showList();
	}

	
	private void showList() {
		if (context != null) {
			// Show manufacturers in its adapter
			ManufacturerAdapter adapter = new ManufacturerAdapter(context, 0, manufacturers);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			    @Override
			    public void onItemClick(AdapterView<?> parent, View itemClicked, int position, long id) {
			    	try {
						// Analytics errors are caught so a tracking failure cannot block opening
						// the product screen.
						AnalyticsTracker.getInstance(getActivity()).logManufacturerNavigation(manufacturers.get(position));
					} catch (Exception e) { }
			    	
			    	Intent intent = new Intent().setClass(getActivity(), ProductsFilterActivity.class);
			    	intent.putExtra("filter_id", manufacturers.get(position).getId());
			    	intent.putExtra("filter_name", manufacturers.get(position).getName());
			    	// This filter type string is the only extra that differs from the ingredient
			    	// list. The product screen receives it along with the id and name.
			    	intent.putExtra("filter_type", "wsfilter/manproducts");
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
			    }
			});
			loadingBar.setVisibility(View.GONE);
		}
	}
	
	private final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject jsonManufacturers) {
			loadingBar.setVisibility(View.GONE);
			try {
				// If result is absent, the null from optJSONObject throws and the catch shows the
				// empty view with its layout text. If response is absent, parseManufacturers
				// throws on the null array and lands in the same catch.
				if (jsonManufacturers.optJSONObject("result").optBoolean("error")) {
					emptyView.setText(jsonManufacturers.optJSONObject("result").optString("description"));
					emptyView.setVisibility(View.VISIBLE);
				} else {
					emptyView.setVisibility(View.GONE);
					parseManufacturers(jsonManufacturers.optJSONArray("response"));
				}
			} catch (Exception e) {
				emptyView.setVisibility(View.VISIBLE);
			}
		}
	};
	
	private final Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			loadingBar.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		}
	};
	
	private void fetchManufacturers() {
		final int method = Method.GET;
		// The section id is sent both in the query string and in the params map handed to
		// HeaderJsonRequest.
		final String url = "https://api.shop.example/v1/wscatalog/manufacturers?section=" + settings.getSectionId();
		Map<String, String> params = new HashMap<String, String>();
		params.put("section", settings.getSectionId());
		HeaderJsonRequest request = new HeaderJsonRequest(getActivity(), method, url, params, null, responseListener, errorListener);
		VolleySingleton.getInstance(getActivity()).getRequestQueue().add(request);
	}
}
