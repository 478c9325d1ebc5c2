/*
 * Email and password sign-in screen with a password recovery panel. onCreateView wires four click
 * listeners; attemptSignIn and attemptRecovery reject empty input, build a JSON body and queue a
 * HeaderJsonRequest through VolleySingleton, and the four Volley listeners created with the
 * fragment handle the replies. On a good login SignInResponseListener calls onLoginSuccess, which
 * writes the session to AppPreferences, starts push registration and finishes the activity. The
 * user name saved there is the email kept by attemptSignIn, so that call comes first.
 */
package com.symerix.login;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.symerix.R;
import com.symerix.gcm.GcmRegisterTask;
import com.symerix.gcm.PushRegister;
import com.symerix.prefs.AppPreferences;
import com.symerix.utils.font.TypefaceCache;
import com.symerix.volley.HeaderJsonRequest;
import com.symerix.volley.VolleySingleton;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class SignInFragment extends Fragment {

    /**
     * Built once with the fragment and reused for every request, so repeated sign-in or recovery
     * attempts report to the same listener objects.
     */
    private final Response.Listener<JSONObject> loginListener = new SignInResponseListener(this);
    private final Response.ErrorListener loginErrorListener = new SignInErrorListener(this);
    private final Response.Listener<JSONObject> resetListener = new RecoverPasswordResponseListener(this);
    private final Response.ErrorListener resetErrorListener = new RecoverPasswordErrorListener(this);
    /**
     * Package-private so the listener classes in this package can toggle visibility and enabled
     * flags; these views are null until onCreateView runs.
     */
    LinearLayout forgotPassLayout;
    LinearLayout signInLayout;
    EditText emailField;
    EditText passwordField;
    ProgressBar progressBar;
    Button signInButton;
    EditText recoverEmailField;
    Button recoverButton;
    ImageView backButton;
    TextView forgotPassLink;
    /**
     * Used by SignInResponseListener for the favourites count and by onLoginSuccess for the
     * session data.
     */
    AppPreferences preferences;
    /**
     * Set by attemptSignIn from the email field and saved as the user name in onLoginSuccess;
     * attemptRecovery uses its own local email and leaves this field as it is.
     */
    private String email;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_signin, container, false);

        preferences = new AppPreferences(getActivity());
        forgotPassLayout = view.findViewById(R.id.layout_signin_forget);
        signInLayout = view.findViewById(R.id.layout_signin);

        signInButton = view.findViewById(R.id.b_sign_in);
        recoverButton = view.findViewById(R.id.b_signin_recover_pass);
        backButton = view.findViewById(R.id.img_signin_back);

        progressBar = view.findViewById(R.id.pbar_sign_in_reset);
        forgotPassLink = view.findViewById(R.id.tv_sign_in_forget_pass);

        emailField = view.findViewById(R.id.et_signin_email);
        emailField.setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf",
                getActivity()), Typeface.NORMAL);
        passwordField = view.findViewById(R.id.et_signin_pass);
        passwordField.setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf",
                getActivity()), Typeface.NORMAL);
        recoverEmailField = view.findViewById(R.id.et_signin_forget_email);
        recoverEmailField.setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf",
                getActivity()), Typeface.NORMAL);

        // The recovery panel starts gone; ForgotPasswordClickListener makes it visible.
        forgotPassLayout.setVisibility(View.GONE);
        forgotPassLink.setOnClickListener(new ForgotPasswordClickListener(this));
        backButton.setOnClickListener(new SignInBackClickListener(this));
        signInButton.setOnClickListener(new SignInClickListener(this));
        recoverButton.setOnClickListener(new RecoverPasswordClickListener(this));

        return view;
    }

    /**
     * Attempt login with Email/User & Password
     */
    final void attemptSignIn() {
        // fetch the email entered and check if it's valid, if it is, we continue
        email = emailField.getText().toString();

        // matches("") is true only for the empty string, so an email of a few spaces passes this
        // check and is sent.
        if (email.matches("")) {

            Toast.makeText(getActivity(),
                    getString(R.string.sign_in_form_error_email),
                    Toast.LENGTH_SHORT).show();

        } else {

            // The password is read only after the email passed, so with both fields empty only the
            // email toast appears.
            String password = passwordField.getText().toString();

            // fetch the password entered and check if it's valid, if it is, we continue
            if (password.matches("")) {

                Toast.makeText(getActivity(),
                        getString(R.string.sign_in_form_error_pass),
                        Toast.LENGTH_SHORT).show();
            } else {
                // Create and send the Sign In Request
                JSONObject signInRequest = buildLoginRequest(email, password);

                // buildLoginRequest returns null only when it caught a JSONException.
                if (signInRequest != null) {
                    sendLoginRequest(signInRequest);
                } else {
                    Toast.makeText(getActivity(),
                            getString(R.string.sign_in_generic_error),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Builds {"user_info":{"user":email,"pass":password},"keep_me_logged_in":true}.
     */
    private JSONObject buildLoginRequest(String email, String password) {
        JSONObject request = new JSONObject();
        JSONObject userInfo = new JSONObject();
        try {
            userInfo.put("user", email);
            userInfo.put("pass", password);
            request.put("user_info", userInfo);
            request.put("keep_me_logged_in", true);
        } catch (JSONException e) {
            e.printStackTrace();
            // null tells attemptSignIn to show the generic error instead of sending anything.
            request = null;
        }
        return request;
    }

    /**
     * Attempt to recover the email/user password, send the request if we have a valid email/user
     */
    final void attemptRecovery() {

        // fetch the email entered and check if it's valid, if it is, we continue
        String email = recoverEmailField.getText().toString();

        // Same emptiness test as attemptSignIn, applied to the recovery field.
        if (email.matches("")) {

            Toast.makeText(getActivity(),
                    getString(R.string.sign_in_form_error_email),
                    Toast.LENGTH_SHORT).show();
        } else {
            // The body is {"email":email}.
            JSONObject data = new JSONObject();
            try {
                data.put("email", email);
            } catch (JSONException e) {
                Toast.makeText(getActivity(),
                        getString(R.string.sign_in_generic_error),
                        Toast.LENGTH_SHORT).show();
                // Returning here stops a request with a failed body from being sent.
                return;
            }
            sendRecoveryRequest(data);
        }
    }

    private void sendLoginRequest(JSONObject params) {
        // Clicks stay blocked and the label changed until SignInResponseListener or
        // SignInErrorListener puts both back.
        signInButton.setClickable(false);
        signInButton.setText(getString(R.string.signing_in));
        HeaderJsonRequest request = new HeaderJsonRequest(getActivity(),
                1,
                "https://api.service.example/v1/wsauth/login",
                null,
                params,
                loginListener,
                loginErrorListener);

        VolleySingleton.getInstance(getActivity()).getRequestQueue().add(request);
    }

    /**
     * Login success, save the session data and finish.
     */
    void onLoginSuccess(String userToken,
                        String keepMeLoggedToken,
                        String geoZoneId,
                        String geoZoneName,
                        String countryId) {

        // The tokens and geo-zone values come from the server reply, while the user name is the
        // email kept by attemptSignIn.
        preferences.setSessionToken(userToken);
        preferences.setKeepLoggedToken(keepMeLoggedToken);
        preferences.setUserName(email);
        preferences.setLogged(true);
        preferences.setGeozoneId(geoZoneId);
        preferences.setGeozoneName(geoZoneName);
        preferences.setCountryId(countryId);
        // Register the device with GCM
        PushRegister pushRegister = new PushRegister();
        // The push task gets the application context rather than the activity, which is finished
        // two lines below.
        GcmRegisterTask gcmTask = new GcmRegisterTask(Objects.requireNonNull(pushRegister), getActivity().getApplicationContext());
        gcmTask.execute(new String[0]);
        // Finishing the host activity closes the sign-in screen once the session is stored.
        getActivity().finish();
    }

    private void sendRecoveryRequest(JSONObject params) {
        // The progress bar takes the recover button's place until RecoverPasswordResponseListener
        // or RecoverPasswordErrorListener swaps them back, so the gone button cannot send a second
        // request meanwhile.
        progressBar.setVisibility(View.VISIBLE);
        recoverButton.setVisibility(View.GONE);
        HeaderJsonRequest request = new HeaderJsonRequest(getActivity(),
                1,
                "https://api.service.example/v1/wsauth/resetPassword",
                null,
                params,
                resetListener,
                resetErrorListener);

        VolleySingleton.getInstance(getActivity()).getRequestQueue().add(request);
    }
}
