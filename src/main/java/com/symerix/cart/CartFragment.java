/*
 * Shows the shopping cart. It fetches the cart from the server and fills a product list, a footer
 * of summary rows and included-item images, and a header total. Rows can change quantity, be
 * removed or be swiped open. Every request shows progressBar first, and the row click listeners
 * act only while it is hidden, so its visibility is the shared busy flag that blocks row actions
 * while a cart request is pending. On success, updates and removals call loadCart, so the screen
 * is redrawn from a fresh server copy. Host-activity callbacks are optional and stay null when the
 * activity lacks the interface.
 */
package com.symerix.cart;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.NetworkImageView;
import com.symerix.R;
import com.symerix.cart.checkout.CheckoutManager;
import com.symerix.prefs.AppPreferences;
import com.symerix.utils.font.TypefaceCache;
import com.symerix.volley.HeaderJsonRequest;
import com.symerix.volley.VolleySingleton;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartFragment extends Fragment {

    /**
     * Local preferences store. Here it holds the cart item count, which is read at startup for the
     * empty view and rewritten after each successful load.
     */
    AppPreferences cartStore;
    /**
     * Serves as both the loading indicator and the busy flag: the increment, decrement and remove
     * listeners ignore clicks unless it is GONE.
     */
    ProgressBar progressBar;
    ListView listView;
    Context context;
    private TextView totalValue;
    private TextView totalDescription;
    private TextView buyButton;
    private TextView emptyMessage;
    private LinearLayout footerTotalsLayout;
    private LinearLayout includesLayout;
    /**
     * Summary lines from the last successful load. The final entry is treated as the grand total
     * and the rest as footer rows. Null until the first load.
     */
    ArrayList<Totalization> totalizations;
    private View.OnTouchListener touchListener;
    CartAdapter adapter;
    RelativeLayout emptyLayout;
    /**
     * Host callbacks. onAttach sets each one only if the activity implements that interface and
     * otherwise leaves it null.
     */
    CheckoutListener checkoutListener;
    CartChangeListener cartChangeListener;
    FlashListener flashListener;
    CouponsListener couponsListener;
    /**
     * The list the CheckoutManager singleton holds after parsing. It is null until the first load,
     * which isEmpty reports as empty.
     */
    private ArrayList<CartItem> products;
    /**
     * Created once per fragment and reused by every request of the same kind.
     */
    private final Response.Listener<JSONObject> cartResponseListener = new CartResponseListener(this);
    private final Response.ErrorListener errorListener = new CartErrorListener(this);
    private final Response.Listener<JSONObject> updateResponseListener = new UpdateResponseListener(this);
    private final Response.Listener<JSONObject> removeResponseListener = new RemoveResponseListener(this);

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Each cast is tried on its own, so an activity may implement any subset of the four
        // callbacks. A failed cast leaves only that field null.
        try {
            checkoutListener = (CheckoutListener) activity;
        } catch (ClassCastException ignored) {
        }
        try {
            cartChangeListener = (CartChangeListener) activity;
        } catch (ClassCastException ignored) {
        }
        try {
            flashListener = (FlashListener) activity;
        } catch (ClassCastException ignored) {
        }
        try {
            couponsListener = (CouponsListener) activity;
        } catch (ClassCastException ignored) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_cart_products, container, false);

        // Captured at view creation; later requests, toasts and image loading use it.
        context = getActivity();
        cartStore = new AppPreferences(context);

        progressBar = (ProgressBar) v.findViewById(R.id.pb_cart_products_loading);
        emptyMessage = (TextView) v.findViewById(R.id.tv_cart_products_empty);
        emptyMessage.setVisibility(View.GONE);
        emptyLayout = (RelativeLayout) v.findViewById(R.id.layout_empty_cart);

        // First guess from the stored count, so the empty view appears before the network reply.
        // CartResponseListener sets it again from the server's count.
        if (cartStore.getCartNumItems() > 0) {
            emptyLayout.setVisibility(View.GONE);
        } else {
            emptyLayout.setVisibility(View.VISIBLE);
        }

        buyButton = (TextView) v.findViewById(R.id.tv_cart_buy);
        buyButton.setOnClickListener(new BuyClickListener(this));
        listView = (ListView) v.findViewById(R.id.lv_cart_products);

        // add footer to list view

        LayoutInflater inflater2 = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View cartTotalsView = inflater2.inflate(R.layout.footer_cart, null, false);
        // The footer is attached before showProducts sets any adapter, an order that older
        // ListView versions require for footers to appear.
        listView.addFooterView(cartTotalsView);

        footerTotalsLayout = (LinearLayout) cartTotalsView.findViewById(R.id.layout_footer_cart_totalization);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // Only an explicit show_button of false hides the buy button; a missing key or missing
            // arguments keep it visible.
            if (bundle.containsKey("show_button")) {
                if (!bundle.getBoolean("show_button")) {
                    buyButton.setVisibility(View.GONE);
                }
            }
        }

        includesLayout = (LinearLayout) cartTotalsView.findViewById(R.id.layout_footer_cart_includes);

        totalValue = (TextView) v.findViewById(R.id.tv_cart_total);
        totalValue.setTypeface(TypefaceCache.getTypeface("helvetica_neue_bold.otf", getActivity()), Typeface.NORMAL);
        totalDescription = (TextView) v.findViewById(R.id.tv_cart_total_desc);
        totalDescription.setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", getActivity()), Typeface.NORMAL);

        // Must run before any cart reply arrives, because showProducts hands touchListener to
        // every new adapter.
        setupTouchListener();

        // Starts the first fetch. CartResponseListener fills in the list, footer and totals when
        // the reply comes back.
        loadCart();

        return v;
    }


    /**
     * Builds a new adapter on every load from the list CheckoutManager parses, with fresh plus,
     * minus and delete listeners; currency is passed through to the parser. A null or empty result
     * shows the no-items message.
     */
    void showProducts(JSONArray products, String currency) {

        CheckoutManager.getInstance().parseCartItems(products, currency);

        this.products = CheckoutManager.getInstance().getCartItems();
        adapter = new CartAdapter(context, 0, this.products, touchListener);
        adapter.setPlusListener(createIncrementListener());
        adapter.setMinusListener(createDecrementListener());
        adapter.setDeleteListener(createRemoveListener());

        listView.setAdapter(adapter);

        if (this.products == null || this.products.size() <= 0) {
            emptyMessage.setText(getString(R.string.product_list_no_items));
            emptyMessage.setVisibility(View.VISIBLE);
        } else {
            emptyMessage.setVisibility(View.GONE);
        }

    }

    /**
     * Rebuilds the summary. Every entry except the last becomes a label/value row in the list
     * footer, and the last fills the header total with its label upper-cased. For example, entries
     * subtotal, delivery and total give two footer rows plus total in the header. An empty list
     * makes the last-index lookup throw, and the calling listener's catch absorbs it.
     */
    void showTotalizations(JSONArray totalizations) {

        // Cleared first, so repeated loads do not stack rows from earlier replies.
        footerTotalsLayout.removeAllViews();
        CheckoutManager.getInstance().parseGifts(totalizations);
        this.totalizations = CheckoutManager.getInstance().getGifts();

        // The bound size() - 1 stops before the last entry, which is kept for the header.
        for (int i = 0; i < this.totalizations.size() - 1; i++) {
            View v = getActivity().getLayoutInflater().inflate(R.layout.row_order_total, null);
            ((TextView) v.findViewById(R.id.tv_order_total_desc)).setText(this.totalizations.get(i).getLabel());
            ((TextView) v.findViewById(R.id.tv_order_total_desc)).setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", getActivity()), Typeface.NORMAL);
            ((TextView) v.findViewById(R.id.tv_order_total_value)).setText(this.totalizations.get(i).getValue());
            ((TextView) v.findViewById(R.id.tv_order_total_value)).setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", getActivity()), Typeface.NORMAL);
            footerTotalsLayout.addView(v);
        }
        int lastItemIndex = this.totalizations.size() - 1;
        totalValue.setText(this.totalizations.get(lastItemIndex).getValue());
        totalValue.setTypeface(TypefaceCache.getTypeface("helvetica_neue_bold.otf", getActivity()), Typeface.NORMAL);
        totalDescription.setText(this.totalizations.get(lastItemIndex).getLabel().toUpperCase());
        totalDescription.setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", getActivity()), Typeface.NORMAL);

    }


    /**
     * Shows one network image per URL string in the reply's images array. When the array is
     * missing, the area is just left cleared.
     */
    void showIncludes(JSONObject response) {

        includesLayout.removeAllViews();

        JSONArray images = response.optJSONArray("images");
        if (images != null) {
            for (int i = 0; i < images.length(); i++) {
                // inflate standalone component
                NetworkImageView includeImage = (NetworkImageView) getActivity().getLayoutInflater().inflate(R.layout.component_cart_include, includesLayout, false);
                // then define image loading parameters
                includeImage.setImageUrl(images.optString(i), VolleySingleton.getInstance(context).getImageLoader());
                // and add to the included products view
                includesLayout.addView(includeImage);
            }
        }

    }

    /**
     * Passes the display density so the swipe listener can turn dp thresholds into pixels, and the
     * screen width in pixels, which it uses as the row content width.
     */
    void setupTouchListener() {

        float scale = getResources().getDisplayMetrics().density;

        Display display = getActivity().getWindowManager().getDefaultDisplay();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;

        touchListener = new SwipeTouchListener(this, screenWidth, scale);

    }

    /**
     * Factories for the row button listeners. showProducts calls them on every load, so each
     * adapter gets new instances bound to this fragment.
     */
    View.OnClickListener createIncrementListener() {
        return new IncrementClickListener(this);
    }

    View.OnClickListener createDecrementListener() {
        return new DecrementClickListener(this);
    }

    View.OnClickListener createRemoveListener() {
        return new RemoveClickListener(this);
    }

    /**
     * Fetches the whole cart. Replies go to CartResponseListener, and failures hide the spinner
     * and show a message.
     */
    void loadCart() {

        // Marks the fragment busy; row buttons stay inert until a response or error listener hides
        // the spinner.
        progressBar.setVisibility(View.VISIBLE);

        HeaderJsonRequest jsonObjectRequest = new HeaderJsonRequest(context,
                Request.Method.GET,
                "https://api.shop.example/v1/wscart/cart",
                null,
                null,
                cartResponseListener,
                errorListener);

        VolleySingleton.getInstance(context).getRequestQueue().add(jsonObjectRequest);

    }

    /**
     * Any exception from building or showing the toast is printed and dropped, so the response
     * listeners that call this never fail here.
     */
    void showToast(String msg) {
        try {
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a PUT whose body is {"quantity": n}, where n is the new absolute count, not a delta.
     * For example, 3 units plus one sends quantity 4. UpdateResponseListener reloads the cart on
     * success.
     */
    void updateQuantity(String productId, int quantity) {

        progressBar.setVisibility(View.VISIBLE);

        String url = "https://api.shop.example/v1/wscart/cart/" + productId;

        JSONObject params = new JSONObject();
        try {
            params.put("quantity", quantity);
        } catch (JSONException e) {
            e.printStackTrace();
            progressBar.setVisibility(View.GONE);
            showToast(getString(R.string.comm_generic_error));
            return;
        }

        HeaderJsonRequest loginRequest = new HeaderJsonRequest(context,
                Request.Method.PUT,
                url,
                null,
                params,
                updateResponseListener,
                errorListener);

        VolleySingleton.getInstance(context).getRequestQueue().add(loginRequest);

    }

    /**
     * Sends a DELETE for the product with no confirmation step. RemoveResponseListener reloads the
     * cart on success.
     */
    final void removeItem(String productId) {

        progressBar.setVisibility(View.VISIBLE);

        String url = "https://api.shop.example/v1/wscart/cart/" + productId;

        HeaderJsonRequest request = new HeaderJsonRequest(context,
                Request.Method.DELETE,
                url,
                null,
                null,
                removeResponseListener,
                errorListener);

        VolleySingleton.getInstance(context).getRequestQueue().add(request);

    }

    /**
     * Based on the last parsed product list, not the stored count, so it is true until the first
     * load finishes.
     */
    public boolean isEmpty() {
        return (products == null || products.size() <= 0);
    }

}
