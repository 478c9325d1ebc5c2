/*
 * Lists the customer's invoice addresses fetched from the server, opens the detail screen on tap
 * and can offer a create button. newInstance stores a showButton flag that onCreateView reads, and
 * a fragment built with no arguments shows the button. Each onResume runs loadAddresses, which
 * cancels any pending request by tag before queuing a new one, and onPause cancels it again. The
 * listener parses the array into a new addresses list and a new adapter over that same list, so
 * click positions index addresses directly.
 */
package com.symerix.account.invoices;

import android.app.Activity;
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
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.symerix.R;
import com.symerix.account.addresses.Address;
import com.symerix.account.addresses.AddressDetailActivity;
import com.symerix.account.addresses.AddressEditorActivity;
import com.symerix.volley.HeaderJsonRequest;
import com.symerix.volley.VolleySingleton;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InvoiceAddressesFragment extends Fragment {

    /**
     * Set in onCreateView from getActivity() and used for intents, toasts and the Volley queue; it
     * is null before the view is created.
     */
    Context context;

    ProgressBar progressBar;

    private ListView listView;

    /**
     * Null until the first successful load; populateList replaces it as a whole rather than
     * changing it.
     */
    ArrayList<Address> addresses;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            AddressesHost addressesHost = (AddressesHost) activity;
        } catch (ClassCastException e) {
        }
    }

    /**
     * Passing false hides the whole create layout; true wires the create button to
     * openAddressEditor.
     */
    public static InvoiceAddressesFragment newInstance(boolean showCreate) {
        InvoiceAddressesFragment addressesFragment = new InvoiceAddressesFragment();
        Bundle args = new Bundle();
        args.putBoolean("showButton", showCreate);
        addressesFragment.setArguments(args);
        return addressesFragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceSate) {
        View view = inflater.inflate(R.layout.fragment_invoices_addresses, container, false);
        context = getActivity();
        Bundle bundle = getArguments();
        // Defaults to true, so a fragment made with the plain constructor, as InvoicesActivity
        // does, still shows the create button.
        boolean showCreate = true;
        if (bundle!=null && bundle.containsKey("showButton")) {
            showCreate = bundle.getBoolean("showButton");
        }
        progressBar = (ProgressBar) view.findViewById(R.id.pb_loading_invoices_addresses);
        listView = (ListView) view.findViewById(R.id.lv_invoices_addresses);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent().setClass(context, AddressDetailActivity.class);
                // The cast requires Address to be Serializable, or the tap throws
                // ClassCastException; an "invoice" flag goes along with it.
                intent.putExtra("address", (Serializable) addresses.get(position));
                intent.putExtra("invoice", true);
                startActivity(intent);
                if (getActivity()!=null) getActivity().overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
            }
        });
        TextView emptyList = (TextView) view.findViewById(android.R.id.empty);
        // The empty view shows while the list has no adapter or an empty one, including before the
        // first load returns.
        listView.setEmptyView(emptyList);
        if (showCreate) {
            TextView buttonCreate = (TextView) view.findViewById(R.id.tv_invoices_addresses_create);
            buttonCreate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openAddressEditor();
                }
            });
        } else {
            View layoutCreate = view.findViewById(R.id.layout_invoices_address_create);
            layoutCreate.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on each resume refreshes the list after the user returns from the editor or
        // detail screen.
        loadAddresses();
    }

    @Override
    public void onPause() {
        // Cancelling by tag drops a pending response, so its listener does not touch the views
        // while the fragment is paused.
        super.onPause();
        // The load is restarted by onResume.
        VolleySingleton.getInstance(context).getRequestQueue().cancelAll("loadInvoiceAddresses");
    }

    public void openAddressEditor() {
        Intent intent = new Intent().setClass(context, AddressEditorActivity.class);
        intent.putExtra("mode", 0); // creation
        intent.putExtra("invoice", true);
        startActivity(intent);
        if (getActivity() != null)
            getActivity().overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
    }

    /**
     * Cancelling the tag first keeps at most one load in flight, so an older response cannot
     * arrive after a newer one.
     */
    void loadAddresses(){
        progressBar.setVisibility(View.VISIBLE);
        VolleySingleton.getInstance(context).getRequestQueue().cancelAll("loadInvoiceAddresses");
        String url = "https://api.store.example/v1/wscustomer/invoiceaddresses";
        HeaderJsonRequest jsonRequest = new HeaderJsonRequest(context, Request.Method.GET, url, null, null, loadListener, loadErrorListener); //Request URL
        jsonRequest.setTag("loadInvoiceAddresses");
        VolleySingleton.getInstance(context).getRequestQueue().add(jsonRequest);
    }//load addresses


    /**
     * The progress bar is hidden on every outcome. A server-side error toasts its description and
     * keeps the previous list. A missing result or response, or a missing address_books array
     * passed to populateList, throws a NullPointerException that the catch reports as an
     * unexpected error.
     */
    private final Response.Listener<JSONObject> loadListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            progressBar.setVisibility(View.GONE);

            try {
                if (response.optJSONObject("result").optBoolean("error")) { //Error
                    showError(response.optJSONObject("result").optString("description"));
                } else { //Not error
                    JSONArray jsonAddresses = response.optJSONObject("response").optJSONArray("address_books");
                    populateList(jsonAddresses);
                }//else
            } catch (Exception e) {
                progressBar.setVisibility(View.GONE);
                showError(getString(R.string.comm_unexpected_error));
            }//catch
        }//onResponse
    };

    /**
     * Volley failures leave any earlier list on screen and only show the generic toast.
     */
    private final Response.ErrorListener loadErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            progressBar.setVisibility(View.GONE);
            showError(getString(R.string.comm_generic_error));
        }//onErrorResponse
    };

    private void showError(String text){
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Replaces both the list and the adapter on every load, so the click handler indexes the new
     * list. An empty array shows the empty view; a JSONException goes to the listener's catch and
     * leaves both as they were.
     */
    private void populateList(JSONArray jsonAddresses) throws JSONException {
        ArrayList<Address> parsed = new ArrayList<>();
        for (int i=0; i<jsonAddresses.length(); i++) {
            JSONObject jsonObject = jsonAddresses.getJSONObject(i);
            Address address = Address.fromJson(jsonObject);
            parsed.add(address);
        }
        addresses = parsed;
        // Resource id 0 is never inflated, because the adapter's getView inflates its own row
        // layout.
        InvoiceAddressAdapter invoiceAddressAdapter = new InvoiceAddressAdapter(context, 0, addresses);
        listView.setAdapter(invoiceAddressAdapter);

    }

}
