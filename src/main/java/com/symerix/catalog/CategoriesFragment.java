/*
 * Shows a list of categories fetched with Volley and sends each tap to the next screen. Its
 * arguments pick one of three modes: top level (no category id), children of one category (an id
 * is given and a "see all" row is put first), or tops mode, where every tap opens the top products
 * screen. onCreateView reads the arguments, shows the spinner, and either sends the request or
 * reuses a list kept from an earlier view. The response listener parses the JSON into categories,
 * and setupAdapter binds the list and wires the tap routing.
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

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.symerix.R;
import com.symerix.catalog.filters.ProductsFilterActivity;
import com.symerix.cms.TopProductsActivity;
import com.symerix.prefs.AppPreferences;
import com.symerix.utils.analytics.AnalyticsTracker;
import com.symerix.volley.HeaderJsonRequest;
import com.symerix.volley.VolleySingleton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoriesFragment extends Fragment {
  private Context activity;
  private AppPreferences settings;
  private CategoryAdapter adapter;
  private ListView listView;
  /**
   * While this fragment instance lives, the list survives view recreation, so a returning view
   * skips the network call. Null means nothing has been loaded yet.
   */
  ArrayList<Category> categories;
  ProgressBar progressBar;
  TextView emptyView;
  String parentName, categoryId;
  boolean showTops;

  /**
   * Factory for child mode. parentName later becomes the product-list title when the "see all" row
   * is tapped.
   */
  public static CategoriesFragment newInstance(String categoryId, String parentName) {
    CategoriesFragment fragment = new CategoriesFragment();
    Bundle args = new Bundle();
    args.putString("category_id", categoryId);
    args.putString("name_parent_category", parentName);
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Factory for tops mode. No category id is set, so the top-level endpoint is used.
   */
  public static CategoriesFragment newTopsInstance(Boolean top) {
    CategoriesFragment fragment = new CategoriesFragment();
    Bundle args = new Bundle();
    args.putBoolean("show_tops", top);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_categories, container, false);
    activity = getActivity();
    settings = new AppPreferences(activity);
    Bundle arguments = getArguments();
    if (arguments != null && arguments.containsKey("category_id")) {
      categoryId = arguments.getString("category_id");
      // parentName is read only when a category id is present.
      if (arguments.containsKey("name_parent_category")) {
        parentName = arguments.getString("name_parent_category");
      }
    } else {
      // A null id selects both the top-level URL and the top-level response shape.
      categoryId = null;
    }
    // Tops mode needs the key to be present and true. A missing key gives false.
    showTops = arguments != null && arguments.containsKey("show_tops") && arguments.getBoolean("show_tops");
    progressBar = (ProgressBar) view.findViewById(R.id.pb_categories_loading);
    progressBar.setVisibility(View.VISIBLE);
    emptyView = (TextView) view.findViewById(R.id.tv_categories_empty);
    emptyView.setVisibility(View.GONE);
    listView = (ListView) view.findViewById(R.id.lv_categories);
    listView.setFastScrollEnabled(true);
    // A list kept from a previous view is bound directly, with no request.
    if (categories == null) {
      loadCategories();
    } else {
      setupAdapter();
    }
    return view;
  }

  private void showCategories(JSONArray jsonCategoriesArray) {
    categories = new ArrayList<Category>();
    // In child mode, a synthetic first row carries the "see all" label, the parent's id and zero
    // children, so tapping it opens the parent's product list. For example, parent "12" with 3
    // children gives 4 rows, and row 0 points to id 12.
    if (categoryId != null) {
      Category subCategory = new Category(getString(R.string.subcategory_see_all), categoryId, 0);
      categories.add(subCategory);
    }
    int size = jsonCategoriesArray.length();
    for (int i = 0; i < size; i++) {
      try {
        Category newCategory = Category.fromJson(jsonCategoriesArray.getJSONObject(i));
        categories.add(newCategory);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    setupAdapter();
  }

  private void setupAdapter() {
    // Binding is skipped while activity is null, and the spinner then stays visible.
    if (activity != null) {
      // The adapter receives the negation of showTops, so its child icon appears only outside tops
      // mode.
      adapter = new CategoryAdapter(activity, 0, categories, !showTops);
      listView.setAdapter(adapter);
      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          // In tops mode every row opens the top products screen with its id and name, whatever
          // its child count.
          if (showTops) {
            Intent intent = new Intent().setClass(getActivity(), TopProductsActivity.class);
            intent.putExtra("id_category", categories.get(position).getId());
            intent.putExtra("name_category", categories.get(position).getName());
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
          } else {
            try {
              // matches() treats the "see all" string as a regex and compares the whole name
              // against it. Every row except "see all" is logged for analytics, and the flag tells
              // whether this is a child list. Tracking failures are swallowed so navigation still
              // happens.
              if (!categories.get(position).getName().matches(getString(R.string.subcategory_see_all))) {
                AnalyticsTracker.getInstance(getActivity()).logCategoryNavigation(
                    categories.get(position), parentName != null);
              }
            } catch (Exception ignored) {}
            // Leaf rows, including the "see all" row, open the product filter screen. Rows with
            // children open another subcategory screen one level down.
            if (categories.get(position).getChildCount() == 0) {
              Intent intent = new Intent().setClass(getActivity(), ProductsFilterActivity.class);
              intent.putExtra("filter_id", categories.get(position).getId());
              String categoryName = categories.get(position).getName();
              // The "see all" row takes the parent's name as the list title, so tapping it under
              // "Skin care" titles the list "Skin care". Any other row uses its own name.
              intent.putExtra("filter_name", categoryName.matches(getString(R.string.subcategory_see_all)) && parentName != null ? parentName : categoryName);
              intent.putExtra("filter_type", "wsfilter/catproducts");
              startActivity(intent);
              getActivity().overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
            } else {
              Intent intent = new Intent().setClass(getActivity(), SubCategoriesActivity.class);
              intent.putExtra("id_category", categories.get(position).getId());
              intent.putExtra("name_category", categories.get(position).getName());
              startActivity(intent);
              getActivity().overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
            }
          }
        }
      });
      // The spinner is hidden only after the list is bound.
      progressBar.setVisibility(View.GONE);
    }
  }

  /**
   * A result.error flag shows the server's description in the empty view. At top level "response"
   * is an array, while in child mode it is an object whose "children" array is read. Any parse
   * failure, such as a missing "result", falls into the catch and shows the empty view with
   * whatever text it already holds.
   */
  private final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
    @Override public void onResponse(JSONObject response) {
      progressBar.setVisibility(View.GONE);
      try {
        if (response.optJSONObject("result").optBoolean("error")) {
          emptyView.setText(response.optJSONObject("result").optString("description"));
          emptyView.setVisibility(View.VISIBLE);
        } else {
          emptyView.setVisibility(View.GONE);
          if (categoryId == null) {
            showCategories(response.optJSONArray("response"));
          } else {
            showCategories(response.optJSONObject("response").getJSONArray("children"));
          }
        }
      } catch (Exception e) {
        emptyView.setVisibility(View.VISIBLE);
      }
    }
  };

  /**
   * On a network or HTTP error the empty view shows its layout text.
   */
  private final Response.ErrorListener errorListener = new Response.ErrorListener() {
    @Override public void onErrorResponse(VolleyError error) {
      progressBar.setVisibility(View.GONE);
      emptyView.setVisibility(View.VISIBLE);
    }
  };

  private void loadCategories() {
    // The base URL gets "/id" in child mode and always a section query. For example, id "12" with
    // section "3" gives ".../categories/12?section=3".
    String url = "https://api.shop.example/v1/wscatalog/categories";
    if (categoryId != null) {
      url = url + "/" + categoryId;
    }
    url = url + "?section=" + settings.getSectionId();
    Map<String, String> map = new HashMap<>();
    // The same section id also goes into the map handed to HeaderJsonRequest.
    map.put("section", settings.getSectionId());
    HeaderJsonRequest jsonRequest =
        new HeaderJsonRequest(getActivity(), Request.Method.GET, url, map, null, responseListener,
            errorListener);
    // The request joins the shared queue, and its results come back through the two listeners
    // above.
    VolleySingleton.getInstance(getActivity()).getRequestQueue().add(jsonRequest);
  }
}
