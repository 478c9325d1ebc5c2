package com.symerix.account.addresses;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.symerix.R;
import com.symerix.utils.font.TypefaceCache;
import com.symerix.volley.HeaderJsonRequest;
import com.symerix.volley.VolleySingleton;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Form that creates or edits an address. Names (or company and VAT number for an invoice address),
 * street and postcode are fixed inputs; the remaining inputs are the country's fields from
 * CountryData, one per AddressField. An edited address brings its own fields; a new one loads the
 * fields of the customer's country. Save checks the required fields with Address.isValid and hands
 * the address to the host's AddressListener, which sends it; cancel asks the host to close.
 */
public class AddressEditorFragment extends Fragment {

    private Address address;
    private boolean invoice;
    /**
     * Stays null when the host activity does not implement AddressListener.
     */
    AddressListener listener;

    private View rootView;
    private EditText firstNameInput;
    private EditText lastNameInput;
    private EditText companyInput;
    private EditText vatInput;
    private EditText streetInput;
    private EditText postcodeInput;
    private CheckBox defaultCheck;
    private LinearLayout fieldsContainer;
    private ProgressBar progressBar;
    /**
     * One input per entry of address.getFields(), in the same order.
     */
    private final ArrayList<EditText> fieldInputs = new ArrayList<>();

    /**
     * A null address opens an empty form that creates a new one.
     */
    public static AddressEditorFragment newInstance(Address address, Boolean invoice) {
        AddressEditorFragment fragment = new AddressEditorFragment();
        Bundle args = new Bundle();
        args.putSerializable("address", address);
        args.putBoolean("invoice", invoice != null && invoice);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (AddressListener) activity;
        } catch (ClassCastException e) {
            // Isn't necessary to do anything in this case
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_address_editor, container, false);

        Bundle args = getArguments();
        if (args != null) {
            address = (Address) args.getSerializable("address");
            invoice = args.getBoolean("invoice", false);
        }

        Typeface typeface = TypefaceCache.getTypeface("helvetica_neue_roman.otf", getActivity());

        ((TextView) rootView.findViewById(R.id.tv_address_editor_title)).setText(
                getString(address == null ? R.string.address_add_new : R.string.address_edit));

        firstNameInput = (EditText) rootView.findViewById(R.id.et_address_editor_firstname);
        lastNameInput = (EditText) rootView.findViewById(R.id.et_address_editor_lastname);
        companyInput = (EditText) rootView.findViewById(R.id.et_address_editor_company);
        vatInput = (EditText) rootView.findViewById(R.id.et_address_editor_vat);
        streetInput = (EditText) rootView.findViewById(R.id.et_address_editor_street);
        postcodeInput = (EditText) rootView.findViewById(R.id.et_address_editor_postcode);
        defaultCheck = (CheckBox) rootView.findViewById(R.id.cb_address_editor_default);
        fieldsContainer = (LinearLayout) rootView.findViewById(R.id.layout_address_editor_fields);
        progressBar = (ProgressBar) rootView.findViewById(R.id.pb_address_editor);

        for (EditText input : new EditText[]{firstNameInput, lastNameInput, companyInput, vatInput, streetInput, postcodeInput}) {
            input.setTypeface(typeface, Typeface.NORMAL);
        }

        // An invoice address is named by company and VAT number and has no default flag.
        rootView.findViewById(R.id.layout_address_editor_names).setVisibility(invoice ? View.GONE : View.VISIBLE);
        rootView.findViewById(R.id.layout_address_editor_company).setVisibility(invoice ? View.VISIBLE : View.GONE);
        defaultCheck.setVisibility(invoice ? View.GONE : View.VISIBLE);

        rootView.findViewById(R.id.tv_address_editor_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRefresh();
            }
        });
        rootView.findViewById(R.id.tv_address_editor_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAddress();
            }
        });

        if (address != null) {
            bindAddress();
        } else {
            loadCountryData();
        }

        return rootView;
    }

    /**
     * Fills the fixed inputs and builds the country inputs from the address.
     */
    private void bindAddress() {
        setText(firstNameInput, address.getFirstName());
        setText(lastNameInput, address.getLastName());
        setText(companyInput, address.getCompanyName());
        setText(vatInput, address.getVatNumber());
        setText(streetInput, address.getStreet());
        setText(postcodeInput, address.getPostcode());
        defaultCheck.setChecked(address.isDefault());
        buildFields();
    }

    private void setText(EditText input, String value) {
        if (value != null && !value.matches("null")) {
            input.setText(value);
        }
    }

    /**
     * One labelled input per AddressField, prefilled with its value.
     */
    private void buildFields() {
        fieldsContainer.removeAllViews();
        fieldInputs.clear();
        if (address.getFields() == null) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (AddressField field : address.getFields()) {
            View row = inflater.inflate(R.layout.row_address_editor_field, fieldsContainer, false);
            ((TextView) row.findViewById(R.id.tv_address_editor_field)).setText(field.getLabel());
            EditText input = (EditText) row.findViewById(R.id.et_address_editor_field);
            input.setHint(field.getLabel());
            input.setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", getActivity()), Typeface.NORMAL);
            setText(input, field.getValue());
            fieldsContainer.addView(row);
            fieldInputs.add(input);
        }
    }

    /**
     * A new address takes the fields of the customer's country. The reply's "response" has the
     * shape of an address's "AddressData" ("country_id" and "CountryData"), so Address.fromJson
     * reads it, field order rule included.
     */
    private void loadCountryData() {
        progressBar.setVisibility(View.VISIBLE);
        HeaderJsonRequest request = new HeaderJsonRequest(getActivity(),
                Request.Method.GET,
                "https://api.store.example/v1/wscustomer/countrydata",
                null,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        progressBar.setVisibility(View.GONE);
                        if (!isAdded()) {
                            return;
                        }
                        try {
                            if (response.optJSONObject("result").optBoolean("error")) {
                                showToast(response.optJSONObject("result").optString("description"));
                            } else {
                                JSONObject wrapper = new JSONObject();
                                wrapper.put("Address", new JSONObject().put("AddressData", response.optJSONObject("response")));
                                address = Address.fromJson(wrapper);
                                // A new address has no id, so toJson sends 0.
                                address.setAddressBookId(null);
                                if (getActivity() != null) {
                                    buildFields();
                                }
                            }
                        } catch (Exception e) {
                            showToast(getString(R.string.comm_unexpected_error));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressBar.setVisibility(View.GONE);
                        if (!isAdded()) {
                            return;
                        }
                        showToast(getString(R.string.comm_generic_error));
                    }
                });
        VolleySingleton.getInstance(getActivity()).getRequestQueue().add(request);
    }

    /**
     * Copies the inputs into the address and hands it to the host when every required field is
     * filled (Address.isValid); otherwise the form stays open with a message.
     */
    final void saveAddress() {
        if (address == null) {
            // The country fields never loaded; isValid then fails below.
            address = new Address();
        }
        if (invoice) {
            address.setCompanyName(companyInput.getText().toString().trim());
            address.setVatNumber(vatInput.getText().toString().trim());
        } else {
            address.setFirstName(firstNameInput.getText().toString().trim());
            address.setLastName(lastNameInput.getText().toString().trim());
            address.setDefault(defaultCheck.isChecked());
        }
        address.setStreet(streetInput.getText().toString().trim());
        address.setPostcode(postcodeInput.getText().toString().trim());
        for (int i = 0; i < fieldInputs.size(); i++) {
            address.getFields().get(i).setValue(fieldInputs.get(i).getText().toString().trim());
        }

        if (address.isValid(invoice)) {
            listener.onAddressSelected(address);
        } else {
            showToast(getString(R.string.address_form_error));
        }
    }

    void showToast(String text) {
        if (getActivity() != null) {
            Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
        }
    }
}
