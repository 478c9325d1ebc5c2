/*
 * Shows products parsed from JSON arguments in a list view or a grid view, and on a tap opens the
 * product, returns it to the caller or adds it to the comparator. onCreateView reads the pages
 * array and the mode flags from the arguments. loadProducts fills loadedProducts and
 * displayedProducts, and showProducts binds fresh list and grid adapters to displayedProducts.
 * setFilteredProducts later narrows displayedProducts to ids found in loadedProducts, so products
 * must be loaded first. setProducts, setFilteredProducts, showGrid and showList use views created
 * in onCreateView and must run after it. Count and select events reach the host activity only when
 * it implements the matching listener.
 */
package com.symerix.catalog.products;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.symerix.R;
import com.symerix.catalog.products.comparator.ComparatorCallback;
import com.symerix.catalog.products.comparator.ComparatorManager;
import com.symerix.catalog.products.product.ProductActivity;
import com.symerix.prefs.AppPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductListFragment extends Fragment {
	
	/////////////////////////////////////////////////////

	private Context context;

	/**
	 * Both adapters wrap the same displayedProducts list and are replaced on every showProducts
	 * call.
	 */
	ProductAdapter listAdapter;
	ProductAdapter gridAdapter;

	/**
	 * Every parsed product, searched by findProductById; it is null before parsing and after a
	 * parse failure.
	 */
	private ArrayList<Product> loadedProducts;
	/**
	 * What the views show: the same products as loadedProducts after loadProducts, or the filtered
	 * subset after loadProductsByIds.
	 */
	ArrayList<Product> displayedProducts;

	private ListView listView;
	private GridView gridView;

	private ProgressBar progressBar;
	private TextView emptyText;
	
	/**
	 * From the filter_type argument; the value wsfilter/catproducts switches both adapters to
	 * showNameOnly.
	 */
	String filterType;

	/**
	 * Stays null when the activity does not implement ProductCountListener, and count events are
	 * then skipped.
	 */
	private ProductCountListener countListener;

	ProductSelectListener selectListener;

	/**
	 * compareMode and shopMode change only what a list tap does; grid taps ignore them.
	 */
	boolean compareMode = false;
	boolean shopMode = false;

    /////////////////////////////////////////////////////

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Count listener
        try {
            // A ClassCastException is ignored and leaves the listener null, which every caller
            // checks before use.
            countListener = (ProductCountListener) activity;
        } catch (ClassCastException e) {

        }

        // Product select listener
        try {
            selectListener = (ProductSelectListener) activity;
        } catch (ClassCastException e) {

        }
    }

    /////////////////////////////////////////////////////

	public static ProductListFragment newInstance(JSONArray json, int type) {
        ProductListFragment fragment = new ProductListFragment();
		
		// Without JSON no arguments are set at all, so onCreateView shows the empty text and
		// show_type has no effect.
		if (json != null) {
			Bundle args = new Bundle();
			args.putString("product_pages_array", json.toString());
			args.putInt("show_type", type);
			fragment.setArguments(args);
		}
		
		return fragment;
	}

	/////////////////////////////////////////////////////

	public static ProductListFragment newInstance(JSONArray json, int type, String mode) {
        ProductListFragment fragment = new ProductListFragment();

		if (json != null) {
			Bundle args = new Bundle();
			args.putString("product_pages_array", json.toString());
			args.putString("filter_type", mode);
			args.putInt("show_type", type);
			fragment.setArguments(args);
		}

		return fragment;
	}

    /////////////////////////////////////////////////////

	public static ProductListFragment newInstance(JSONArray json, boolean compareMode, boolean shopMode) {
        ProductListFragment fragment = new ProductListFragment();

		// Arguments are always set here, so the modes survive even with null JSON; no show_type is
		// stored, so the layout's own view visibility is kept.
		Bundle args = new Bundle();
		if (json != null) {
			args.putString("product_pages_array", json.toString());
		}
        args.putBoolean("COMPARE_MODE", compareMode);
		args.putBoolean("SHOP_MODE", shopMode);
		fragment.setArguments(args);

		return fragment;
	}

	/////////////////////////////////////////////////////

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_simple_products, container, false);

		// showProducts does nothing until the context is set here.
		context = getActivity();
		new AppPreferences(context);

		progressBar = (ProgressBar) view.findViewById(R.id.pb_simple_products_loading);
		progressBar.setVisibility(View.VISIBLE);

		emptyText = (TextView) view.findViewById(R.id.tv_simple_products_empty);
		emptyText.setVisibility(View.GONE);

		listView = (ListView) view.findViewById(R.id.lv_simple_products);
		gridView = (GridView) view.findViewById(R.id.gv_simple_products);

		// A null list means nothing has been parsed yet; when the view is recreated for an
		// instance that already parsed, the kept lists are re-bound instead of reparsing the
		// arguments.
		if (loadedProducts == null) {
			// Retrieving arguments
			Bundle args = getArguments();
			
			if (args != null && args.containsKey("COMPARE_MODE")) {
				compareMode = args.getBoolean("COMPARE_MODE", false);
			}

			if (args != null && args.containsKey("SHOP_MODE")) {
				shopMode = args.getBoolean("SHOP_MODE", false);
			}
			
			if (args != null && args.containsKey("show_type")) {
				int showType = args.getInt("show_type", 0);
				// show_type 0 shows the list view, and any other value shows the grid view.
				switch(showType) {
				case 0:
					gridView.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);

					break;
				default:
					gridView.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
					
					break;
				}
			}
			
			if (args != null && args.containsKey("filter_type")) {
				filterType = args.getString("filter_type");
			}
			
			if (args != null && args.containsKey("product_pages_array")) {
				try {
					// The whole array is parsed from the string stored by newInstance; a malformed
					// string lands in the catch below.
					JSONArray products_pages_array = new JSONArray(args.getString("product_pages_array"));

                    loadProducts(products_pages_array);

                    // The empty text appears when parsing produced no products, for example an
                    // array whose pages hold no "products" key.
                    if (loadedProducts == null || loadedProducts.size() <= 0) {
						emptyText.setText(getString(R.string.product_list_no_items));
						emptyText.setVisibility(View.VISIBLE);
					} else {
                        showProducts();

						emptyText.setVisibility(View.GONE);
					}

					progressBar.setVisibility(View.GONE);

				} catch (JSONException e) {
					// On a parse failure the list is reset to null, so a later view recreation
					// takes the parse path again.
					loadedProducts = null;

					emptyText.setText(getString(R.string.product_list_no_items));
					progressBar.setVisibility(View.GONE);
					emptyText.setVisibility(View.VISIBLE);
				}
			} else {
				// Missing arguments or a missing pages array also show the empty text.
				loadedProducts = null;

				emptyText.setText(getString(R.string.product_list_no_items));
				progressBar.setVisibility(View.GONE);
				emptyText.setVisibility(View.VISIBLE);
			}
		} else {
			showProducts();

			// The empty text is checked against displayedProducts here because a filter may have
			// left fewer items than were loaded.
			if (displayedProducts == null || displayedProducts.size() <= 0) {
				emptyText.setText(getString(R.string.product_list_no_items));
				emptyText.setVisibility(View.VISIBLE);
			}
		}

		return view;
	}

	/////////////////////////////////////////////////////

    private void loadProducts(JSONArray products_pages_array) {
        // Both lists are replaced rather than cleared, so adapters built earlier keep their old
        // list until showProducts rebinds them.
        loadedProducts = new ArrayList<>();
        displayedProducts = new ArrayList<>();

        for (int page = 0; page < products_pages_array.length(); page++) {
            JSONObject products_page = products_pages_array.optJSONObject(page);
            // Parsing stops at the first entry that is not an object; later pages are ignored.
            if (products_page == null) break;

            // Each page contributes its "products" array; for example
            // [{"products":[a,b]},{"products":[c]}] yields three products and a count of 3.
            JSONArray products_array = products_page.optJSONArray("products");

            if (products_array != null) {
                for (int i = 0; i < products_array.length(); i++) {
                    try {
                        // A single item that is not an object is logged and skipped while the rest
                        // still load.
                        Product newProduct = Product.fromJson(products_array.getJSONObject(i));
                        loadedProducts.add(newProduct);
                        displayedProducts.add(newProduct);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // The count reported is the number of loaded products.
        if (countListener != null && loadedProducts != null) {
            countListener.onCountChanged(loadedProducts.size());
        }
    }

    private void showProducts() {
        // Both indicators are hidden here, so callers that want the empty text must set it after
        // this call.
        progressBar.setVisibility(View.GONE);
        emptyText.setVisibility(View.GONE);

        // Without a context, which onCreateView sets, no adapters are created.
        if (context != null) {
            listAdapter = new ProductAdapter(context, 0, displayedProducts);
            if (filterType != null && filterType.matches("wsfilter/catproducts")) {
                listAdapter.showNameOnly = true;
            }
            listView.setAdapter(listAdapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                    // The select listener hears about a tap before the mode-specific action runs.
                    if (selectListener != null) {
                        selectListener.onProductSelected(displayedProducts.get(position).getId());
                    }

                    if (compareMode) {
                        // Compare mode adds the product and leaves closing the activity to the
                        // comparator callback.
                        addToComparator(displayedProducts.get(position).getId());
                    } else if (shopMode) {
                        Intent returnIntent = new Intent();
                        // Shop mode returns the whole Serializable product to the calling activity
                        // and closes it.
                        returnIntent.putExtra("product", displayedProducts.get(position));
                        getActivity().setResult(Activity.RESULT_OK, returnIntent);
                        getActivity().finish();
                    } else {
                        Intent intent = new Intent().setClass(getActivity(), ProductActivity.class);
                        intent.putExtra("id_product", displayedProducts.get(position).getId());

                        try {
                            // getLocalClassName gives the activity name relative to the app
                            // package, and list_source is chosen from it.
                            String className = getActivity().getLocalClassName(); // Assuming name will not change

                            if (className.matches("catalog.search.SearchActivity")) {
                                intent.putExtra("list_source", "Search List");
                            } else if (className.matches("account.favourites.FavouritesActivity")) {
                                intent.putExtra("list_source", "Favourites List");
                            } else {
                                intent.putExtra("list_source", "Catalog List");
                            }

                            // list_position is 1-based: the first row sends 1.
                            intent.putExtra("list_position", position + 1);
                        } catch (Exception e) {

                        }

                        // Any exception while tagging the source is ignored, so the product still
                        // opens.
                        startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
                    }
                }

            });

            // Mode 1 makes this adapter inflate grid cells.
            gridAdapter = new ProductAdapter(context, 0, displayedProducts, 1);
            if (filterType != null && filterType.matches("wsfilter/catproducts")) {
                gridAdapter.showNameOnly = true;
            }
            gridView.setAdapter(gridAdapter);

            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                    // A grid tap always opens ProductActivity; it does not notify the select
                    // listener or check compare or shop mode.
                    Intent intent = new Intent().setClass(getActivity(), ProductActivity.class);
                    intent.putExtra("id_product", displayedProducts.get(position).getId());

                    try {
                        String className = getActivity().getLocalClassName(); // Assuming name will not change

                        if (className.matches("catalog.search.SearchActivity")) {
                            intent.putExtra("list_source", "Search List");
                        } else if (className.matches("account.favourites.FavouritesActivity")) {
                            intent.putExtra("list_source", "Favourites List");
                        } else {
                            intent.putExtra("list_source", "Catalog List");
                        }

                        intent.putExtra("list_position", position + 1);
                    } catch (Exception e) {

                    }

                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
                }

            });
        }
    }

    /**
     * Keeps loadedProducts and rebuilds only displayedProducts from the ids in each page's
     * "products_ids" array.
     */
    private void loadProductsByIds(JSONArray products_pages_array) {
        // Add filtered products to local list
        displayedProducts = new ArrayList<>();

        for (int page = 0; page < products_pages_array.length(); page++) {
            JSONObject products_page = products_pages_array.optJSONObject(page);
            if (products_page == null) break;

            JSONArray products_array = products_page.optJSONArray("products_ids");

            if (products_array != null) {
                for (int i = 0; i < products_array.length(); i++) {
                    try {
                        // Ids are read as integers and matched as text; for ids [12, 99] with only
                        // product 12 loaded, one product is displayed, and an id listed twice is
                        // added twice.
                        Product newProduct = findProductById(String.valueOf(products_array.getInt(i)));
                        if (newProduct != null) displayedProducts.add(newProduct);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        if (countListener != null && loadedProducts != null) {
            // The count reported here is the size of the filtered list.
            countListener.onCountChanged(displayedProducts.size());
        }
    }

	private Product findProductById(String id) {
		if (loadedProducts == null) return null;

		for (int i = 0; i < loadedProducts.size(); i++) {
			// Linear scan; the first product whose id matches is returned, or null when none does.
			if (loadedProducts.get(i).getId().matches(id)) return loadedProducts.get(i);
		}

		return null;
	}

	/////////////////////////////////////////////////////

	public void showGrid() {
		// Acts only when the grid is hidden; the grid scrolls to the list's first visible item so
		// the same product stays in view.
		if (gridView.getVisibility() == View.GONE) {
			// Find the first visible item on the list view
			int first = listView.getFirstVisiblePosition();
			// Set the visible item to be the same on the grid view
			gridView.setSelection(first);

			// Also animate a fade from the list view to the grid view
			final Animation hideListAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.grid_list_out);
			// Both views are animated at once, the grid fading in and the list fading out.
			final Animation showGridAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.grid_list_in);

			// Display the grid view
			gridView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);

			// Animate the fade using the animation
			gridView.startAnimation(showGridAnim);
			listView.startAnimation(hideListAnim);
		}
	}

	public void showList() {
		// Mirror of showGrid: acts only when the list is hidden and keeps the first visible item.
		if (listView.getVisibility() == View.GONE) {
			// Find the first visible item on the grid view
			int first = gridView.getFirstVisiblePosition();
			// Set the visible item to be the same on the list view
			listView.setSelection(first);

			// Also animate a fade from the grid view to the list view
			final Animation hideGridAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.grid_list_out);
			// Same pair of animations as showGrid, with the roles of the two views swapped.
			final Animation showListAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.grid_list_in);

			// Display the list view
			listView.setVisibility(View.VISIBLE);
			gridView.setVisibility(View.GONE);

			// Animate the fade using the animation
			listView.startAnimation(showListAnim);
			gridView.startAnimation(hideGridAnim);
		}
	}

	/////////////////////////////////////////////////////

	public void setProducts(JSONArray json) {
        loadProducts(json);

		// showProducts runs before the empty text is set because it hides that text; the reverse
		// order would leave it hidden.
		if (loadedProducts == null || loadedProducts.size() <= 0) {
			showProducts();

			emptyText.setText(getString(R.string.product_list_no_items));
			emptyText.setVisibility(View.VISIBLE);
		} else {
			showProducts();

			emptyText.setVisibility(View.GONE);
		}
	}

    /////////////////////////////////////////////////////

	public void setFilteredProducts(JSONArray json) {
        loadProductsByIds(json);

		// Emptiness is judged on the filtered list, so a filter that matches nothing shows the
		// empty text even while loadedProducts has items.
		if (displayedProducts == null || displayedProducts.size() <= 0) {
			showProducts();

			emptyText.setText(getString(R.string.product_list_no_items));
			emptyText.setVisibility(View.VISIBLE);
		} else {
			showProducts();

			emptyText.setVisibility(View.GONE);
		}
	}

	/////////////////////////////////////////////////////

    private void addToComparator(final String productId) {
        // Cancelling the dialog finishes the host activity instead of only closing the dialog.
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.comparator_adding));
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (getActivity() != null) getActivity().finish();
            }
        });
        progressDialog.show();

        // The dialog stays up until the comparator reports a result.
        ComparatorManager.getInstance().addProduct(getActivity(), productId, new ComparatorCallback() {
            @Override
            public void onResult(int errorCode, String errorMsg) {
                progressDialog.dismiss();

                switch(errorCode) {
                    // Error code 0 means success: the product id is returned as pid and the
                    // activity closes.
                    case 0:
                        // getActivity is null once the fragment is detached, so late results are
                        // dropped.
                        if (getActivity() != null) {
                            Intent returnIntent = new Intent();
                            returnIntent.putExtra("pid", productId);
                            getActivity().setResult(Activity.RESULT_OK, returnIntent);
                            getActivity().finish();
                        }

                        break;
                    default:
                        // Other codes show a toast only when a non-empty message came back.
                        if (getActivity() != null && errorMsg != null && !errorMsg.matches("")) {
                            Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
            }
        });
    }

    /////////////////////////////////////////////////////

}
