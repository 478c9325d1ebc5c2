/*
 * Lets a user sign in directly or through Facebook, Google+ or Twitter, and sends each social
 * token to the shop's login service. The social fragments report back through the
 * SocialLoginListener callbacks. Each loginWith method records the provider, shows a cancellable
 * progress dialog and queues a request on the shared Volley queue. The shared responseListener
 * then either shows the server's error or passes the payload to handleLoginResponse. That method
 * saves the session and starts push registration for finished accounts, or opens RegisterActivity
 * prefilled with the server's customer data. The progressDialog field and the static lastProvider
 * are shared across these steps.
 */
package com.symerix.login;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.symerix.R;
import com.symerix.gcm.GcmRegisterTask;
import com.symerix.gcm.PushRegister;
import com.symerix.prefs.AppPreferences;
import com.symerix.utils.analytics.AnalyticsTracker;
import com.symerix.utils.font.TypefaceCache;
import com.symerix.volley.HeaderJsonRequest;
import com.symerix.volley.VolleySingleton;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends ActionBarActivity implements SocialLoginListener {

    private AppPreferences userData;
    private final String facebookLabel = "Facebook";
    private final String twitterLabel = "Twitter";
    private final String googleLabel = "Google+";
    /**
     * Static, so RegisterActivity can read which provider started the flow for its analytics. Each
     * loginWith method sets it before sending its request.
     */
    static String lastProvider;

    /**
     * Created anew by each showProgress call. The response, error and body-building failure paths
     * dismiss it only if it is still showing.
     */
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        Toolbar toolbar = (Toolbar)findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle(getString(R.string.login_title));

        userData = new AppPreferences(this);

        TextView tv = (TextView)findViewById(R.id.tv_init_sesion_title);
        Typeface helvetica = TypefaceCache.getTypeface("helvetica_neue_light.otf", this);
        tv.setTypeface(helvetica, Typeface.NORMAL);


        // Fragments are added only on first creation, because after recreation the FragmentManager
        // restores the ones already added and adding them again would stack duplicates in the
        // containers.
        if (savedInstanceState == null) {
            android.support.v4.app.FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            SignInFragment signInFragment = new SignInFragment();
            fragmentTransaction.add(R.id.login_fragment_container,signInFragment);
            fragmentTransaction.commit();
        }


        if (savedInstanceState == null) {

            FacebookLoginFragment facebookLoginFragment = new FacebookLoginFragment();
            facebookLoginFragment.setAuthState(0);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.facebook_container, facebookLoginFragment)
                    .commit();

            GooglePlusFragment gplusFragment = new GooglePlusFragment();
            gplusFragment.setAuthState(0);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.gplus_container, gplusFragment)
                    .commit();

            TwitterLoginFragment twitterLoginFragment = new TwitterLoginFragment();
            twitterLoginFragment.setAuthState(0);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.twitter_container, twitterLoginFragment)
                    .commit();

        } else {

            FacebookLoginFragment facebookLoginFragment = (FacebookLoginFragment) getSupportFragmentManager().findFragmentById(R.id.facebook_container);
            GooglePlusFragment gplusFragment = (GooglePlusFragment) getSupportFragmentManager().findFragmentById(R.id.gplus_container);
            TwitterLoginFragment twitterLoginFragment = (TwitterLoginFragment) getSupportFragmentManager().findFragmentById(R.id.twitter_container);
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        return true;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.login_menu,menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
                // Up finishes with the reverse fade and still passes the item to the superclass,
                // while the register entry consumes it.
                return super.onOptionsItemSelected(item);

            case R.id.action_register:
                // Starting registration without extras makes RegisterActivity take its email path.
                Intent i = new Intent().setClass(this, RegisterActivity.class);
                startActivity(i);
                overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Logs a screen view on each resume under the activity's local class name.
        com.symerix.analytics.AnalyticsTracker.trackScreenView(this,getLocalClassName());
    }


    /*-               LOGIN INTEGRATION START       -*/

    @Override
    public void onLoginStarted() {

    }

    @Override
    public void onLoginError(String errorMessage) {
        if( errorMessage != null ){
            userData.setTokenGoogle(errorMessage);
            loginWithGoogle(errorMessage);
        }
    }

    @Override
    public void onLoginCancelled() {

    }

    @Override
    public void onLinkRequested() {

    }

    @Override
    public void onLoginMessage(String resultMessage) {
        // The Facebook fragment's result message is sent as the token to the Facebook endpoint.
        loginWithFacebook(resultMessage);
    }

    //  TWITTER
    @Override
    public void onTwitterLoggedIn(String token, String tokenSecret, String userId, String userName) {

        // The four Twitter credentials go to loginWithTwitter, which nests them in one JSON
        // object.
        loginWithTwitter(token,tokenSecret,userId,userName);
    }


    /*-               LOGIN INTEGRATION END       -*/


    private final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            try {
                // When result.error is true, the server's description is shown. Otherwise the
                // "response" object decides between finishing login and continuing to
                // registration. A missing result or response object throws inside the try and ends
                // in the unexpected-error toast.
                if (response.optJSONObject("result").optBoolean("error")) {
                    JSONObject result = response.optJSONObject("result");
                    showToast(result.optString("description"));
                } else {
                    JSONObject servResponse = response.optJSONObject("response");
                    handleLoginResponse(servResponse);
                }

            } catch (Exception e) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                showToast(getString(R.string.comm_unexpected_error));
            }

        }
    };

    /**
     * Network and HTTP failures reported by Volley end here: the dialog is dismissed and a generic
     * communication error is shown.
     */
    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            showToast(getString(R.string.comm_generic_error));
        }
    };

    /**
     * Cancelling this dialog, for example with back, closes the whole login screen with the
     * reverse fade, not just the dialog.
     */
    void showProgress(String message) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
                overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
            }
        });
        progressDialog.show();
    }


    void handleLoginResponse(JSONObject response){

        // When "completed" is true, an existing account has finished logging in; otherwise the
        // server's data is used to prefill registration.
        if (response.optBoolean("completed")) {//user exists completed login process


            // The presence of num_fav separates returning customers, logged as a login, from new
            // ones, logged as a registration with the stored referrer token. Analytics errors in
            // the latter are swallowed so they cannot block the login.
            if (response.has("num_fav")) {
                //old customer
                AnalyticsTracker.getInstance(this).logLogin(lastProvider);
            } else {
                //new customer
                try {
                    AnalyticsTracker.getInstance(this).logRegistration(lastProvider, userData.getTokenReferrer());
                } catch (Exception ignored) {

                }
            }

            // optInt yields 0 when num_fav is absent, so new customers start with zero favourites.
            userData.setNumFavourites(response.optInt("num_fav"));


            // customer_email_address becomes the stored user name, while token and
            // keep_logged_token fill the session and keep-logged slots.
            JSONObject customerData = response.optJSONObject("customer_data");
            saveLoginData(customerData.optString("customer_email_address"),
                    response.optString("token"),
                    response.optString("keep_logged_token"));


        } else {//new user - continue with registration process. completed == false

            JSONObject customerData = response.optJSONObject("customer_data");
            Intent registerIntent = new Intent().setClass(LoginActivity.this, RegisterActivity.class);
            registerIntent.putExtra("msg", response.optString("msg"));

            // The fields are copied only when customer_data exists; RegisterActivity turns any
            // missing key into null.
            if (customerData != null) {
                registerIntent.putExtra("customer_firstname", customerData.optString("customer_firstname"));
                registerIntent.putExtra("customer_lastname", customerData.optString("customer_lastname"));
                registerIntent.putExtra("customer_email_address", customerData.optString("customer_email_address"));
                registerIntent.putExtra("customer_gender", customerData.optString("customer_gender"));
            }

            startActivity(registerIntent);
            overridePendingTransition(R.anim.scale_from_corner,0);

        }
    }

    /**
     * Stores the session in AppPreferences and marks the user as logged in. It then starts push
     * registration with the application context, which stays valid after the finish below, and
     * closes the screen.
     */
    void saveLoginData(String email, String token, String gcmToken){


        userData.setSessionToken(token);
        // This argument carries the server's keep_logged_token, stored as the keep-logged token.
        userData.setKeepLoggedToken(gcmToken);
        userData.setUserName(email);
        userData.setLogged(true);

        //register to gcm
        PushRegister pushRegister = new PushRegister();
        GcmRegisterTask gcmRegisterTask = new GcmRegisterTask(Objects.requireNonNull(pushRegister), getApplicationContext());
        gcmRegisterTask.execute(new String[0]);

        finish();

    }


    /**
     * Sets lastProvider first so the analytics in handleLoginResponse and RegisterActivity credit
     * Google. It then shows the dialog and queues a JSON body with the token on the shared Volley
     * queue; the outcome arrives in responseListener or errorListener.
     */
    void loginWithGoogle(String token) {

        lastProvider = googleLabel;
        String url = "https://api.shop.example/v1/wssociallogin/google";

        showProgress(getString(R.string.loading));

        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("token", token);

        } catch (JSONException e) {
            // If building the body fails, the dialog is closed and no request is sent.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            showToast(getString(R.string.comm_unexpected_error));
            return;
        }

        HeaderJsonRequest request = new HeaderJsonRequest(LoginActivity.this, 1, url, null, requestBody, responseListener, errorListener);
        VolleySingleton.getInstance(LoginActivity.this).getRequestQueue().add(request);

    }

    /**
     * Same flow as loginWithGoogle, against the Facebook endpoint and crediting Facebook.
     */
    void loginWithFacebook(String token) {

        lastProvider = facebookLabel;
        String url = "https://api.shop.example/v1/wssociallogin/fb" + "?XDEBUG_SESSION_START=netbeans-xdebug";

        showProgress(getString(R.string.loading));

        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("token", token);

        } catch (JSONException e) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            showToast(getString(R.string.comm_unexpected_error));
            return;
        }

        HeaderJsonRequest request = new HeaderJsonRequest(LoginActivity.this, 1, url, null, requestBody, responseListener, errorListener);
        VolleySingleton.getInstance(LoginActivity.this).getRequestQueue().add(request);

    }

    /**
     * Same flow as loginWithGoogle, crediting Twitter, but its body carries four credentials
     * instead of one token string.
     */
    void loginWithTwitter(String token, String tokenSecret, String userId, String userName) {

        lastProvider = twitterLabel;
        String url = "https://api.shop.example/v1/wssociallogin/twitter";

        showProgress(getString(R.string.loading));

        JSONObject requestBody = new JSONObject();
        // The four OAuth fields are nested under "token", giving a body shaped like
        // {"token":{"oauth_token":…,"oauth_token_secret":…,"user_id":…,"screen_name":…}}.
        JSONObject loginData = new JSONObject();
        try {
            loginData.put("oauth_token", token);
            loginData.put("oauth_token_secret", tokenSecret);
            loginData.put("user_id", userId);
            loginData.put("screen_name", userName);

            requestBody.put("token", loginData);

        } catch (JSONException e) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            showToast(getString(R.string.comm_unexpected_error));
            return;
        }

        HeaderJsonRequest request = new HeaderJsonRequest(LoginActivity.this, 1, url, null, requestBody, responseListener, errorListener);
        VolleySingleton.getInstance(LoginActivity.this).getRequestQueue().add(request);

    }

    /**
     * Long toast on this activity, used for server descriptions and both error strings.
     */
    final void showToast(String text){
        Toast.makeText(LoginActivity.this,text,Toast.LENGTH_LONG).show();
    }



}
