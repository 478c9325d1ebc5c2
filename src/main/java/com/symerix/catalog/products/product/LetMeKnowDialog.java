/*
 * Asks the server to alert the user when a product is back in stock, then reports the outcome to
 * its host and closes. onCreateView resolves the host listener and reads the product id and id
 * kind from the arguments. A logged-in user's request is sent at once; everyone else gets a form
 * whose OK button checks the e-mail and name choices first. sendRequest builds the JSON body and
 * queues a request tagged "LMK", and the response and error listeners both end in showError or
 * showSuccess, which notify the listener and dismiss. The shared tag lets each new send and
 * onDestroyView cancel requests still in flight.
 */
package com.symerix.catalog.products.product;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.symerix.R;
import com.symerix.prefs.AppPreferences;
import com.symerix.volley.HeaderJsonRequest;
import com.symerix.volley.VolleySingleton;

import org.json.JSONException;
import org.json.JSONObject;

public class LetMeKnowDialog extends DialogFragment {

    /**
     * Sent in the body under "pid" when isPid is true and under "aid" otherwise, but always read
     * from the "aid" argument.
     */
    private String productId;
    private boolean isPid;

    /**
     * Supplies login state, the stored user name and the push token, and receives the typed e-mail
     * as the new user name.
     */
    AppPreferences preferences;

    /**
     * onCreateView and the OK handler always show one of these and hide the other: dataLayout
     * holds the form, sendingLayout is shown while the request runs.
     */
    LinearLayout dataLayout;
    LinearLayout sendingLayout;

    /**
     * Looked up only when the user is not logged in; on the logged-in path these stay null.
     */
    CheckBox pushCheckBox;
    CheckBox emailCheckBox;
    EditText emailInput;
    EditText nameInput;

    /**
     * Resolved in onCreateView; showError and showSuccess call it without a null check, so it must
     * be set before any result arrives.
     */
    private LetMeKnowListener listener;

    /**
     * Stores the id under "aid" and the kind flag under "isPid"; fragment arguments survive
     * recreation, unlike constructor parameters.
     */
    public static LetMeKnowDialog newInstance(String productId, boolean isPid) {

        LetMeKnowDialog dialog = new LetMeKnowDialog();

        Bundle bundle = new Bundle();
        bundle.putString("aid", productId);
        bundle.putBoolean("isPid", isPid);
        dialog.setArguments(bundle);

        return dialog;
    }

    /**
     * Removes the dialog title and makes its background transparent.
     *
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature must run before the dialog gets its content, and onCreateDialog runs
        // before onCreateView supplies that content.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Get layout
        View view = inflater.inflate(R.layout.dialog_let_me_know, container);

        // Init the listener
        try {
            // Casting null succeeds, so with no target fragment control falls through to the
            // activity check; a target of the wrong type is reported as a ClassCastException.
            listener = (LetMeKnowListener)getTargetFragment();
        } catch (Exception e) {
            throw new ClassCastException("Calling Fragment must implement OnLetMeKnowDialogListener");
        }
        if (listener == null) {
            try {
                // Reached only when there is no target fragment; an activity that does not
                // implement the interface makes the dialog fail here.
                listener = (LetMeKnowListener)getActivity();
            } catch (Exception e) {
                throw new ClassCastException("Calling Activity must implement OnLetMeKnowDialogListener");
            }
        }

        // Get the parameter
        if (getArguments() != null && getArguments().containsKey("aid")) {
            productId = getArguments().getString("aid");
            isPid = getArguments().getBoolean("isPid");
        } else {
            // dismiss only schedules closing; execution continues below with productId left null.
            dismiss();
        }

        // Get principal layouts pointers
        dataLayout = (LinearLayout)view.findViewById(R.id.layout_lmk_data);
        sendingLayout = (LinearLayout)view.findViewById(R.id.layout_lmk_sending);

        preferences = new AppPreferences(getActivity());

        // Si el usuario esta logueado
        if (preferences.isLogged()) {

            // Ocultar los campos personales y mostrar el saltador principal
            dataLayout.setVisibility(View.GONE);
            sendingLayout.setVisibility(View.VISIBLE);

            // Logged-in users skip the form: the name goes as "" and is therefore left out of the
            // body, the stored user name is sent as e-mail, and the push token gets an "android:"
            // prefix.
            String token = "android:" + preferences.getPushToken();
            sendRequest("", preferences.getUserName(), token);
        }
        // Si el usuario no esta logueado
        else {

            // Mostrar campos personales
            dataLayout.setVisibility(View.VISIBLE);
            sendingLayout.setVisibility(View.GONE);

            // Cargar los check boxes
            pushCheckBox = (CheckBox)view.findViewById(R.id.cb_lmk_push);
            emailCheckBox = (CheckBox)view.findViewById(R.id.cb_lmk_email);

            // Cargar los edittexts
            nameInput = (EditText)view.findViewById(R.id.et_dialog_lmk_name);
            emailInput = (EditText)view.findViewById(R.id.et_dialog_lmk_mail);
            // Pre-fills the field with the stored user name, which the OK handler overwrites on
            // each e-mail submission.
            String mail = preferences.getUserName();
            emailInput.setText(mail);

            // Cargar los botones
            view.findViewById(R.id.tv_dialog_lmk_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            view.findViewById(R.id.tv_dialog_lmk_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // An empty string means "not chosen": sendRequest leaves empty values out of
                    // the body, so an unchecked box drops its field.
                    String mail = "";
                    String name = "";
                    String token = "";

                    // Validar que si el mail este llenado
                    if (emailCheckBox.isChecked()) {
                        // matches("") is true only for the empty string, so whitespace-only input
                        // passes this check.
                        if (emailInput.getText() == null || emailInput.getText().toString().matches("")) {
                            // A failed check does not keep the form open: showError reports false
                            // to the listener and dismisses the dialog.
                            showError(getString(R.string.let_me_know_mail_empty));
                            return;
                        } else {

                            // Recuperar el mail y el nombre
                            mail = emailInput.getText().toString();
                            // The e-mail is saved before the name is checked, so it persists even
                            // when the name check then fails and the dialog closes with an error.
                            preferences.setUserName(mail);
                            if (nameInput.getText() == null || nameInput.getText().toString().matches("")) {
                                showError(getString(R.string.let_me_know_name_empty));
                                return;
                            } else {
                                name = nameInput.getText().toString();
                            }
                        }
                    }

                    if (pushCheckBox.isChecked()) {
                        token = "android:" + preferences.getPushToken();
                    }

                    // Hacer el request
                    if (emailCheckBox.isChecked() || pushCheckBox.isChecked()) {

                        // Ocultar secci√≥n de datos y mostrar la principal
                        dataLayout.setVisibility(View.GONE);
                        // Reached only when at least one box is checked; with neither checked the
                        // click does nothing and the form stays up.
                        sendingLayout.setVisibility(View.VISIBLE);

                        // Quitar el teclado si es necesario
                        final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(emailInput.getWindowToken(), 0);

                        sendRequest(name, mail, token);
                    }
                }
            });
        }

        return view;
    }

    /**
     * Cancels any earlier "LMK" request so only the latest can call back, then sends one
     * stock-alert request. Callers pass "" for any field to omit. Example: isPid false, mail " x
     * ", name "" and token "android:T" give a body with aid, email "x" and push_token "android:T".
     */
    void sendRequest(String name, String mail, String token) {

        // Cancelar las request que se hayan hecho
        VolleySingleton.getInstance(getActivity()).getRequestQueue().cancelAll("LMK");

        // Construir el json que se va a enviar
        JSONObject body = new JSONObject();
        try {
            if (isPid) {
                body.put("pid", productId);
            } else {
                body.put("aid", productId);
            }
            // Only the e-mail is trimmed; the name and token are sent as given.
            if (mail != null && !mail.matches("")) {
                body.put("email", mail.trim());
            }
            if (name != null && !name.matches("")) {
                body.put("name", name);
            }
            if (token != null && !token.matches("")) {
                body.put("push_token", token);
            }
        } catch (JSONException e) {
            showError(getString(R.string.comm_unexpected_error));
        }

        // Send the request
        HeaderJsonRequest request = new HeaderJsonRequest(getActivity(), 1, "https://api.store.example/v1/wsproduct/stockalert", null, body, responseListener, errorListener);
        // The tag ties this request to the cancelAll calls in this method and in onDestroyView.
        request.setTag("LMK");
        VolleySingleton.getInstance(getActivity()).getRequestQueue().add(request);
    }

    /**
     * The server signals failure with result.error true and a description to show; on success the
     * message is read from response.msg. A missing result or response object yields null, and the
     * resulting NullPointerException lands in the catch as an unexpected error.
     */
    private final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {

            // Procesar la respuesta
            try {
                // Result
                if (response.optJSONObject("result").optBoolean("error")) {
                    showError(response.optJSONObject("result").optString("description"));
                } else {
                    JSONObject coupon = response.optJSONObject("response");
                    // Mostrar exitoso
                    showSuccess(coupon.optString("msg"));
                }
            } catch (Exception e) {
                showError(getString(R.string.comm_unexpected_error));
            }

        }
    };

    /**
     * Transport or HTTP failures report a generic message rather than any text from the server.
     */
    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            showError(getString(R.string.comm_generic_error));
        }
    };

    @Override
    public void onDestroyView() {
        // Volley does not deliver responses for cancelled requests, so no late reply can call the
        // listener or dismiss after the view is gone.
        VolleySingleton.getInstance(getActivity()).getRequestQueue().cancelAll("LMK");
        super.onDestroyView();
    }

    /**
     * Both result paths notify the listener first and then close; the product id goes back so the
     * host can tell which product the result belongs to.
     */
    private void showError(String msg) {

        // Avisar al padre el resultado
        listener.onLetMeKnowResult(false, msg, productId);

        // Cerrarme
        dismiss();
    }

    private void showSuccess(String msg) {

        // Avisar al padre el resultado
        listener.onLetMeKnowResult(true, msg, productId);

        // Cerrarme
        dismiss();
    }
}
