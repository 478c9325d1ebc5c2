/*
 * Runs the registration form: it prefills fields from optional arguments, checks them locally,
 * posts the customer data and, on success, saves the session and closes the host activity.
 * newInstance stores the prefill values in the arguments, and onCreateView copies them into the
 * views through fillFields. attemptSignUp checks the fields in a fixed order and builds the JSON
 * body, then sendSignUpRequest disables the button until signUpListener or signUpErrorListener
 * gives it back. The email typed for the attempt is kept in a field because the success path
 * stores it after the reply.
 */
package com.symerix.login;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.symerix.R;
import com.symerix.gcm.GcmRegisterTask;
import com.symerix.gcm.PushRegister;
import com.symerix.prefs.AppPreferences;
import com.symerix.staticweb.StaticWebActivity;
import com.symerix.staticweb.StaticWebUrls;
import com.symerix.utils.analytics.AnalyticsTracker;
import com.symerix.utils.font.TypefaceCache;
import com.symerix.volley.HeaderJsonRequest;
import com.symerix.volley.VolleySingleton;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registration form. After a social login that found no customer it is prefilled with what the
 * server sent (message, names, email and gender). On success the new customer is logged in the
 * same way SignInFragment logs in, and the host activity closes.
 */
public class SignUpFragment extends Fragment {

    TextView messageView;
    EditText firstNameField;
    EditText lastNameField;
    EditText emailField;
    EditText passwordField;
    RadioButton maleButton;
    RadioButton femaleButton;
    CheckBox termsCheckBox;
    Button signUpButton;
    /**
     * Created in onCreateView and used by both reply listeners, so those must not run before the
     * view exists.
     */
    AppPreferences preferences;
    /**
     * Holds the email sent with the last attempt so a success can store it as the user name.
     */
    private String email;

    /**
     * Any argument may be null; a null value leaves its field empty.
     */
    public static SignUpFragment newInstance(String msg, String firstName, String lastName, String email, String gender) {
        // Null values are stored as null keys, which fillFields treats as absent.
        SignUpFragment fragment = new SignUpFragment();
        Bundle args = new Bundle();
        args.putString("msg", msg);
        args.putString("customer_firstname", firstName);
        args.putString("customer_lastname", lastName);
        args.putString("customer_email_address", email);
        args.putString("customer_gender", gender);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_signup, container, false);

        preferences = new AppPreferences(getActivity());
        // The font is set only on the four text fields; the radio buttons and checkbox keep the
        // layout's font.
        Typeface typeface = TypefaceCache.getTypeface("helvetica_neue_roman.otf", getActivity());

        messageView = view.findViewById(R.id.tv_signup_msg);
        firstNameField = view.findViewById(R.id.et_signup_firstname);
        firstNameField.setTypeface(typeface, Typeface.NORMAL);
        lastNameField = view.findViewById(R.id.et_signup_lastname);
        lastNameField.setTypeface(typeface, Typeface.NORMAL);
        emailField = view.findViewById(R.id.et_signup_email);
        emailField.setTypeface(typeface, Typeface.NORMAL);
        passwordField = view.findViewById(R.id.et_signup_pass);
        passwordField.setTypeface(typeface, Typeface.NORMAL);
        maleButton = view.findViewById(R.id.rb_signup_male);
        femaleButton = view.findViewById(R.id.rb_signup_female);
        termsCheckBox = view.findViewById(R.id.cb_signup_terms);
        signUpButton = view.findViewById(R.id.b_sign_up);

        // The terms link opens the same privacy page as the other forms that ask for consent.
        view.findViewById(R.id.tv_signup_terms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent().setClass(getActivity(), StaticWebActivity.class);
                Bundle extras = new Bundle();
                extras.putString("url", StaticWebUrls.getPageUrl(10));
                extras.putString("title", getString(R.string.sign_up_terms_title));
                intent.putExtras(extras);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
            }
        });

        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptSignUp();
            }
        });

        // Runs after every view is bound; the arguments are null when the fragment is built
        // without newInstance.
        fillFields(getArguments());

        return view;
    }

    /**
     * Prefills the form from the arguments; without arguments the message stays hidden.
     */
    private void fillFields(Bundle args) {
        // Hidden first, so it shows only when a non-empty message arrives.
        messageView.setVisibility(View.GONE);
        if (args == null) {
            return;
        }
        String msg = args.getString("msg");
        // matches("") is true only for the empty string, so a message of one space still shows.
        if (msg != null && !msg.matches("")) {
            messageView.setText(msg);
            messageView.setVisibility(View.VISIBLE);
        }
        setIfPresent(firstNameField, args.getString("customer_firstname"));
        setIfPresent(lastNameField, args.getString("customer_lastname"));
        setIfPresent(emailField, args.getString("customer_email_address"));
        String gender = args.getString("customer_gender");
        // Case is ignored, so "F" checks female; any other value leaves both unchecked and the
        // user has to choose.
        if ("f".equalsIgnoreCase(gender)) {
            femaleButton.setChecked(true);
        } else if ("m".equalsIgnoreCase(gender)) {
            maleButton.setChecked(true);
        }
    }

    /**
     * optString on the server side gives "" or "null" for missing values; both leave the field
     * empty.
     */
    private void setIfPresent(EditText field, String value) {
        // The "null" match is case-sensitive, so "NULL" would be put in the field.
        if (value != null && !value.matches("") && !value.matches("null")) {
            field.setText(value);
        }
    }

    /**
     * Every field is required and the terms must be accepted; the first gap found is reported.
     */
    final void attemptSignUp() {
        String firstName = firstNameField.getText().toString();
        String lastName = lastNameField.getText().toString();
        // Assigned before the checks, so each attempt overwrites it even when a check fails; only
        // the success path reads it.
        email = emailField.getText().toString();
        String password = passwordField.getText().toString();

        // Checks go first name, last name, email, password, gender, terms, and only the first gap
        // gets a toast. Only empty strings fail, so " " or an email of "a" passes.
        if (firstName.matches("")) {
            showToast(getString(R.string.sign_up_form_error_firstname));
        } else if (lastName.matches("")) {
            showToast(getString(R.string.sign_up_form_error_lastname));
        } else if (email.matches("")) {
            showToast(getString(R.string.sign_in_form_error_email));
        } else if (password.matches("")) {
            showToast(getString(R.string.sign_in_form_error_pass));
        } else if (!maleButton.isChecked() && !femaleButton.isChecked()) {
            showToast(getString(R.string.sign_up_form_error_gender));
        } else if (!termsCheckBox.isChecked()) {
            showToast(getString(R.string.sign_up_form_error_terms));
        } else {
            JSONObject request = new JSONObject();
            JSONObject customerInfo = new JSONObject();
            try {
                customerInfo.put("firstname", firstName);
                customerInfo.put("lastname", lastName);
                customerInfo.put("email", email);
                customerInfo.put("pass", password);
                // The gender check above ensures that one button is checked, so "m" is sent only
                // when male is.
                customerInfo.put("gender", femaleButton.isChecked() ? "f" : "m");
                request.put("customer_info", customerInfo);
                // As in the sign-in form, a keep-logged token is always asked for.
                request.put("keep_me_logged_in", true);
            } catch (JSONException e) {
                // Shows the generic error and sends nothing.
                showToast(getString(R.string.sign_in_generic_error));
                return;
            }
            sendSignUpRequest(request);
        }
    }

    private void sendSignUpRequest(JSONObject params) {
        // Stays unclickable until a listener restores it, which blocks duplicate requests.
        signUpButton.setClickable(false);
        signUpButton.setText(getString(R.string.signing_up));
        // Method 1 is POST in Volley's Request.Method; the JSON body carries customer_info and the
        // keep-logged flag.
        HeaderJsonRequest request = new HeaderJsonRequest(getActivity(),
                1,
                "https://api.service.example/v1/wsauth/register",
                null,
                params,
                signUpListener,
                signUpErrorListener);

        // The listeners below run on the main thread once the queue delivers the reply.
        VolleySingleton.getInstance(getActivity()).getRequestQueue().add(request);
    }

    private final Response.Listener<JSONObject> signUpListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            // A reply that arrives after the fragment is detached is dropped, since getString and
            // getActivity need an attached fragment.
            if (!isAdded()) {
                return;
            }
            // Restored before parsing, so any outcome below leaves the button usable.
            signUpButton.setClickable(true);
            signUpButton.setText(getString(R.string.sign_up));
            try {
                // A missing result or response object throws and ends in the generic error.
                if (response.optJSONObject("result").optBoolean("error")) {
                    // The server's description is shown as the toast text.
                    showToast(response.optJSONObject("result").optString("description"));
                } else {
                    JSONObject data = response.optJSONObject("response");
                    try {
                        // The method is the provider that led here, or "Email" for a blank form,
                        // as RegisterActivity logs it.
                        AnalyticsTracker.getInstance(getActivity()).logRegistration(
                                getArguments() != null ? LoginActivity.lastProvider : "Email",
                                preferences.getTokenReferrer());
                    } catch (Exception ignored) {
                    }
                    // optInt gives 0 when num_fav is missing.
                    preferences.setNumFavourites(data.optInt("num_fav"));
                    // optString gives "" for missing keys, and those empty values are stored as
                    // they are.
                    onSignUpSuccess(data.optString("token"),
                            data.optString("keep_logged_token"),
                            data.optString("geo_zone_id"),
                            data.optString("geo_zone_name"),
                            data.optString("country_id"));
                }
            } catch (Exception e) {
                // Covers missing result or response objects and any throw inside onSignUpSuccess.
                showToast(getString(R.string.sign_in_generic_error));
            }
        }
    };

    private final Response.ErrorListener signUpErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            if (!isAdded()) {
                return;
            }
            signUpButton.setClickable(true);
            signUpButton.setText(getString(R.string.sign_up));
            // Any network or HTTP failure gets the same generic message.
            showToast(getString(R.string.sign_in_generic_error));
        }
    };

    /**
     * Stores the session as SignInFragment.onLoginSuccess does, registers for push and closes the
     * host activity.
     */
    void onSignUpSuccess(String userToken,
                         String keepMeLoggedToken,
                         String geoZoneId,
                         String geoZoneName,
                         String countryId) {
        // Tokens and profile data are written before setLogged(true) and the geo zone, so the
        // logged flag is set only after the tokens it depends on.
        preferences.setSessionToken(userToken);
        preferences.setKeepLoggedToken(keepMeLoggedToken);
        // The email from the last attempt becomes the stored user name.
        preferences.setUserName(email);
        preferences.setLogged(true);
        preferences.setGeozoneId(geoZoneId);
        preferences.setGeozoneName(geoZoneName);
        preferences.setCountryId(countryId);
        PushRegister pushRegister = new PushRegister();
        GcmRegisterTask gcmTask = new GcmRegisterTask(Objects.requireNonNull(pushRegister), getActivity().getApplicationContext());
        // Push registration runs as a background task with no parameters, using the application
        // context, so it can keep running after the activity closes.
        gcmTask.execute(new String[0]);
        // getActivity is non-null here because the listener returned early when the fragment was
        // not added.
        getActivity().finish();
    }

    void showToast(String text) {
        // Short toast on the host activity; used for both local checks and server messages.
        Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
    }
}
