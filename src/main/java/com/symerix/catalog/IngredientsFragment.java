/*
 * Shows a fast-scrolling, indexable list of ingredients loaded from the catalog web service, and
 * opens a filtered product screen when one is tapped. onCreateView either queues a GET request
 * through the shared Volley queue or, when the ingredients field already holds a parsed list,
 * reuses that list. The response listener checks the result block, then hands the response array
 * to parseIngredients, which builds the list and calls showList to bind the adapter. The listeners
 * touch loadingBar and emptyView, so they rely on onCreateView having assigned those views before
 * the request is queued.
 */
package com.symerix.catalog;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.content.Intent;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.symerix.R;
import com.symerix.catalog.filters.ProductsFilterActivity;
import com.symerix.prefs.AppPreferences;
import com.symerix.utils.indexlist.IndexableListView;
import com.symerix.utils.analytics.AnalyticsTracker;
import com.symerix.volley.HeaderJsonRequest;
import com.symerix.volley.VolleySingleton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IngredientsFragment extends Fragment {
	private Context context;
	
	private IndexableListView listView;
	
	/**
	 * Null until the first response is parsed. It outlives the view, so a later onCreateView on
	 * the same instance rebinds it instead of fetching again.
	 */
	ArrayList<Ingredient> ingredients;
	
	ProgressBar loadingBar;
	TextView emptyView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_ingredients, container, false);
		context = getActivity();
		
		// Get user preferences
		AppPreferences settings = new AppPreferences(context);
		
		loadingBar = (ProgressBar) view.findViewById(R.id.pb_ingredients_loading);
		loadingBar.setVisibility(View.VISIBLE);

		emptyView = (TextView) view.findViewById(R.id.tv_ingredients_empty);
		emptyView.setVisibility(View.GONE);

		listView = (IndexableListView) view.findViewById(R.id.lv_ingredients);
		listView.setFastScrollEnabled(true);
		
		if (ingredients == null) {
			fetchIngredients();
		} else {
			showList();
		}
		
		return view;
	}
	
	/**
	 * Rebuilds the list from scratch. An entry that fails to read as a JSON object is logged and
	 * skipped, so an array of five with one bad entry yields four rows. A null array makes
	 * length() throw, and the response listener's catch then shows the empty view.
	 */
	final void parseIngredients(JSONArray ingredientsJson) {
		ingredients = new ArrayList<Ingredient>();
		int ingredientsCount = ingredientsJson.length();
		for (int i = 0; i < ingredientsCount; i++) {
			Ingredient ing;
			try {
				ing = Ingredient.fromJson(ingredientsJson.getJSONObject(i));
				ingredients.add(ing);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		showList();
	}
	
	private void showList() {
		// context is only set in onCreateView, so this guard keeps an adapter from being built
		// before a view exists.
		if (context != null) {
			// Show ingredients in its adapter
			IngredientAdapter adapter = new IngredientAdapter(context, 0, ingredients);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			    @Override
			    public void onItemClick(AdapterView<?> parent, View itemClicked, int position, long id) {
					// Analytics errors are swallowed so they cannot stop the navigation below.
					try {
						AnalyticsTracker.getInstance(getActivity()).logIngredientNavigation(ingredients.get(position));
					} catch (Exception e) { }
			    	
			    	Intent intent = new Intent().setClass(getActivity(), ProductsFilterActivity.class);
			    	// The position indexes the same list the adapter was built on, so the tapped
			    	// row and the extras match.
			    	intent.putExtra("filter_id", ingredients.get(position).getId());
			    	intent.putExtra("filter_name", ingredients.get(position).getName());
			    	intent.putExtra("filter_type", "wsfilter/ingproducts");
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
			    }
			});
			loadingBar.setVisibility(View.GONE);
		}
	}
	
	private final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject jsonIngredients) {
			loadingBar.setVisibility(View.GONE);
			try {
				// A missing result object makes optJSONObject return null, the call throws, and
				// the catch below shows the empty view with its layout text.
				if (jsonIngredients.optJSONObject("result").optBoolean("error")) {
					emptyView.setText(jsonIngredients.optJSONObject("result").optString("description"));
					emptyView.setVisibility(View.VISIBLE);
				} else {
					emptyView.setVisibility(View.GONE);
					parseIngredients(jsonIngredients.optJSONArray("response"));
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
	
	private void fetchIngredients() {
		String url = "https://api.shop.example/v1/wscatalog/ingredients";
		Map<String, String> params = new HashMap<String, String>();
		
		HeaderJsonRequest request = new HeaderJsonRequest(getActivity(), Method.GET, url, params, null, responseListener, errorListener);
		VolleySingleton.getInstance(getActivity()).getRequestQueue().add(request);
	}
}
