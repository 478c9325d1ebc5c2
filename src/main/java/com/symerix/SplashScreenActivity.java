/*
 * Runs app startup. On a fresh launch it locks portrait, records any referral token, checks Play
 * Services and calls PushRegister, creates storage folders and requests the tag container. It then
 * either resolves a deeplink through DeeplinkHandler or goes straight to proceedToNextScreen.
 * proceedToNextScreen picks between an invite-info request, a geozone request and a main-screen
 * request. Each chain ends by starting the next activity and finishing, or by showing an error
 * dialog whose button finishes this activity. The prefs field, set in onCreate before any of this
 * runs, carries section, geozone, first-use and referrer state between the steps.
 */
package com.symerix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.api.y;
import com.google.android.gms.common.e;
import com.symerix.account.referrals.ReferralInfo;
import com.symerix.account.referrals.ReferralsActivity;
import com.symerix.analytics.TagManagerHolder;
import com.symerix.geozones.Geozone;
import com.symerix.gcm.PushRegister;
import com.symerix.prefs.AppPreferences;
import com.symerix.volley.HeaderJsonRequest;
import com.symerix.volley.VolleySingleton;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreenActivity extends Activity {

    /**
     * Assigned only on the full-startup branch of onCreate; every method that reads it runs after
     * that assignment.
     */
    AppPreferences prefs;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the splash is not the root of its task but was started from the launcher, it
        // finishes at once without any startup work, leaving the task's existing screens in place.
        if (!isTaskRoot()
                && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
                && getIntent().getAction() != null
                && getIntent().getAction().equals(Intent.ACTION_MAIN)) {

            finish();

        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            // Window features must be requested before setContentView, so this precedes the layout
            // inflation.
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            setContentView(R.layout.activity_splash_screen);

            prefs = new AppPreferences(this);

            // Getting app's referrer
            if (prefs.getTokenReferrer() == null)
                try {
                    handleReferralLink();
            } catch (Exception ex){}

            //verifying Google Play Services is in the device
            try {
                if (checkPlayServices()) {
                    PushRegister.getRegistrationId(getApplicationContext());
                }
            } catch (Exception ex) {
                // continue
            }

            // Folder creation failures, including exceptions, do not stop startup.
            try {
                createAppDirectories();
            } catch (Exception ex){}

            try {
                com.google.android.gms.tagmanager.m tagManager = com.google.android.gms.tagmanager.m.a(SplashScreenActivity.this);
                tagManager.a(true);
                tagManager.a("GTM-XXXXXX", R.raw.gtm_default_container)
                        .a(new y<com.google.android.gms.tagmanager.f>() {
                    @Override
                    public void a(com.google.android.gms.tagmanager.f containerHolder) {
                        TagManagerHolder.setContainer(containerHolder);
                        com.google.android.gms.tagmanager.f container = containerHolder;
                        container.c();
                        if (!container.a().e()) {
                            // container failed to load
                            Log.e("ShopApp", "failure loading container");
                        } else {
                            TagManagerHolder.setContainer(container);
                        }
                    }
                }, 2, TimeUnit.SECONDS);
            } catch (Exception ex){}

            // A VIEW intent with data is resolved first, and its callback decides whether to jump
            // straight to a target screen or continue the normal flow.
            if (DeeplinkHandler.isDeeplinkIntent(getIntent())){
                DeeplinkHandler deeplinkHandler = new DeeplinkHandler(SplashScreenActivity.this, new DeeplinkCallback() {
                    @Override
                    public void onIntent(Intent mainIntent) {
                        // A non-null intent replaces the usual next screen entirely; null falls
                        // back to proceedToNextScreen.
                        if (mainIntent != null){
                            startActivity(mainIntent);
                            overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
                            finish();
                        } else {
                            proceedToNextScreen();
                        }
                    }

                    @Override
                    public void onError() {
                        // A link that cannot be resolved still lets the app start normally after
                        // the toast.
                        Toast.makeText(SplashScreenActivity.this, getString(R.string.link_error), Toast.LENGTH_LONG).show();
                        proceedToNextScreen();
                    }

                    @Override
                    public void onReferrer(String referrer) {
                        // Stored before proceeding, so proceedToNextScreen sees the token and,
                        // unless the user is logged in or the referrer is already learned, fetches
                        // invite info.
                        prefs.setTokenReferrer(referrer);
                        Log.i("ShopApp Referrer", "Opened with new referrer: " + referrer);
                        proceedToNextScreen();
                    }

                    @Override
                    public void onReferrals() {
                        // The referrals screen is opened only for logged-in users; others get the
                        // normal startup.
                        if (prefs.isLogged()){
                            Intent referralsIntent = new Intent().setClass(SplashScreenActivity.this, ReferralsActivity.class);
                            startActivity(referralsIntent);
                            overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
                            finish();
                        } else {
                            proceedToNextScreen();
                        }
                    }
                });

                // The callback may fire during this call (local cases) or later, after the routing
                // reply.
                deeplinkHandler.handleIntent(getIntent());

            } else {
                proceedToNextScreen();
            }

        }
    }

    @Override
    protected void onPause() {
        // Sets the splash fade-out as the exit animation whenever this screen is paused, including
        // when it finishes and hands over to the next one.
        overridePendingTransition(0, R.anim.splash_fade_out);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rechecked on every resume; the result is ignored here, but the check can still show its
        // prompt or finish the activity.
        checkPlayServices();
    }

    /**
     * Chooses the next step. An unlearned referrer token for a guest takes priority and triggers
     * the invite-info request. Otherwise a first use loads geozones and then the
     * first-configuration screen, and a returning user loads the main screen directly.
     */
    final void proceedToNextScreen(){
        if (prefs.getTokenReferrer() != null && !prefs.isReferrerLearned() && !prefs.isLogged()) {
            fetchInviteInfo();
        } else {
            if (prefs.isFirstUse()) {
                fetchGeozones();
            } else {
                openMainScreen();
            }
        }
    }

    /**
     * If the first lookup returns a Uri, its token parameter is stored. Otherwise a second lookup
     * is started, and its callback stores the token of the Uri it delivers, if it delivers any
     * data.
     */
    private void handleReferralLink() {
        Uri targetUri = a.a_2.a(this, getIntent());
        if (targetUri != null){
            prefs.setTokenReferrer(targetUri.getQueryParameter("token"));
        } else {
            // If there are no classic deeplinks, handle Facebook's deeplink!!
            com.facebook.b.a_2.a(this, new com.facebook.b.b() {
                @Override
                public void a(com.facebook.b.a_2 data) {
                    // Process App Link data
                    if (data != null) {
                        Uri targetUri = data.a();
                        prefs.setTokenReferrer(targetUri.getQueryParameter("token"));
                    }
                }
            });
        }
    }

    /**
     * Walks every array entry, parsing each into a list of geozones. The first geozone flagged as
     * default has its ids, names and small flag stored, and the method returns. Example: entries
     * [A:{x}, B:{y default}] store y.
     */
    private void saveGeozones(JSONArray jArray){
        try {
            for(int i=0;i<jArray.length();i++){
                ArrayList<Geozone> geoArray= Geozone.parseGeoZones(jArray.getJSONObject(i));
                for (int j=0; j<geoArray.size();j++){
                    if (geoArray.get(j).isDefault()){
                        prefs.setGeozoneId(geoArray.get(j).getGeoZoneId());
                        prefs.setGeozoneName(geoArray.get(j).getName());
                        prefs.setGeozoneImage(geoArray.get(j).getFlagSmall());
                        prefs.setCountryId(geoArray.get(j).getCountryId());
                        prefs.setCountryName(geoArray.get(j).getCountryName());
                        return;
                    }
                }
            }
            // No default geozone found: fall back to the first one
            ArrayList<Geozone> geoArray= Geozone.parseGeoZones(jArray.getJSONObject(0));
            // An empty array makes getJSONObject(0) throw a JSONException, which is only printed
            // and leaves the geozone prefs unchanged. An entry that parses to an empty list throws
            // IndexOutOfBoundsException instead, which propagates to the caller.
            prefs.setGeozoneId(geoArray.get(0).getGeoZoneId());
            prefs.setGeozoneName(geoArray.get(0).getName());
            prefs.setGeozoneImage(geoArray.get(0).getFlagSmall());
            prefs.setCountryId(geoArray.get(0).getCountryId());
            prefs.setCountryName(geoArray.get(0).getCountryName());
        } catch (JSONException e) {e.printStackTrace();}
    }

    /**
     * Creates a ShopApp folder in external storage with four subfolders for images, videos, audio
     * and invoices. Folders that already exist are left as they are.
     */
    boolean createAppDirectories(){

        //Main app folder
        File folder1 = new File(Environment.getExternalStorageDirectory() + "/ShopApp");
        boolean success = true;
        if (!folder1.exists()) {
            success = folder1.mkdir();
        }
        // The subfolders live inside the main folder, so nothing more is attempted when it cannot
        // be created.
        if (!success) {
            return false;
        }

        //Images app folder
        File folder2 = new File(Environment.getExternalStorageDirectory() + "/ShopApp/ShopApp Images");
        if (!folder2.exists()) {
            success = folder2.mkdir();
        }

        //Videos app folder
        File folder3 = new File(Environment.getExternalStorageDirectory() + "/ShopApp/ShopApp Videos");
        if (!folder3.exists()) {
            success = folder3.mkdir();
        }

        //Audio app folder
        File folder4 = new File(Environment.getExternalStorageDirectory() + "/ShopApp/ShopApp Audio");
        if (!folder4.exists()) {
            success = folder4.mkdir();
        }

        //Invoices app folder
        File folder5 = new File(Environment.getExternalStorageDirectory() + "/ShopApp/ShopApp Invoices");
        if (!folder5.exists()) {
            success = folder5.mkdir();
        }
        // success is overwritten by each mkdir that runs, so the returned value reflects only the
        // last folder that actually had to be created.
        return success;

    }

    /**
     * Returns true only when the status code is zero. For any other code, depending on
     * e.b(resultCode), either the object e.a builds for that code with request code 9000 is shown
     * or the activity finishes, and false is returned.
     */
    private boolean checkPlayServices() {
        int resultCode = e.a(this);
        // 0 means Google Play Services is available
        if (resultCode != 0) {
            if (e.b(resultCode))
                e.a(resultCode, this, 9000).show();
            else
                finish();
            return false;
        }
        return true;
    }

    // <editor-fold defaultstate="collapsed" desc="Calls">

    private final Response.Listener<JSONObject> geozonesListener = new Response.Listener<JSONObject>() {
        // Handles the geozone list. On success the geozones are saved before the
        // first-configuration screen starts, so that screen finds a geozone already stored.
        @Override
        public void onResponse(JSONObject response) {
            try {
                JSONObject resultObject = response.optJSONObject("result");
                if(resultObject.optBoolean("error")){
                    // The dialog is shown only while the activity is not finishing, because a
                    // dialog cannot be shown for an activity that is already closing.
                    if(SplashScreenActivity.this != null && !SplashScreenActivity.this.isFinishing())
                        createErrorDialog().show();
                }else {
                    saveGeozones(response.optJSONArray("response"));
                    Intent productsIntent = new Intent().setClass(SplashScreenActivity.this,FirstConfigurationActivity.class);
                    startActivity(productsIntent);
                    finish();
                }
            } catch (final Exception e) {
                if(SplashScreenActivity.this != null && !SplashScreenActivity.this.isFinishing())
                    createErrorDialog().show();
            }
        }
    };

    /**
     * Shared by the geozone and main-screen requests: any network failure in either ends in the
     * same error dialog.
     */
    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            if(SplashScreenActivity.this != null && !SplashScreenActivity.this.isFinishing())
             createErrorDialog().show();
        }
    };

    /**
     * Sends a GET with an empty header map; the reply goes to geozonesListener or errorListener.
     */
    final void fetchGeozones(){
        String url = "https://api.store.example/v1/wsgeozone/geozones";
        final Map<String, String> headers = new HashMap<>();
        // method 0: GET
        HeaderJsonRequest jsonRequest = new HeaderJsonRequest(SplashScreenActivity.this, 0, url, headers, null, geozonesListener, errorListener);
        VolleySingleton.getInstance(this).getRequestQueue().add(jsonRequest);
    }

    final void openMainScreen(){
        loadMainScreen(null);
    }

    /**
     * The listener is built on each call so it can capture the optional referral, which is
     * attached as invite_data only when non-null.
     */
    private void loadMainScreen(final ReferralInfo referral){

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject resultObject = response.optJSONObject("result");
                    if(resultObject.optBoolean("error")){
                        if(SplashScreenActivity.this != null && !SplashScreenActivity.this.isFinishing())
                            createErrorDialog().show();
                    }else {
                        // The parsed home data travels to MainActivity as the main_data extra, so
                        // MainActivity starts with data already loaded.
                        HomeData data = HomeData.fromJson(response.optJSONObject("response"));

                        Intent mainIntent = new Intent().setClass(SplashScreenActivity.this, MainActivity.class);
                        mainIntent.putExtra("main_data", data);
                        if (referral != null)
                            mainIntent.putExtra("invite_data", referral);
                        startActivity(mainIntent);
                        finish();
                    }
                } catch (final Exception e) {
                    if (SplashScreenActivity.this != null && !SplashScreenActivity.this.isFinishing())
                        createErrorDialog().show();
                }
            }
        };

        // Example: section "3" and geozone "7" give .../mainscreen?s=3&g=7. Both values come from
        // prefs, which first use fills through saveGeozones or the invite-info reply.
        String url = "https://api.store.example/v1/wsmainscreen/mainscreen?s=" + prefs.getSectionId();
        url += "&g=" + prefs.getGeozoneId();
        final Map<String, String> headers = new HashMap<>();
        // method 0: GET
        HeaderJsonRequest jsonRequest = new HeaderJsonRequest(SplashScreenActivity.this, 0, url, headers, null, listener, errorListener);
        VolleySingleton.getInstance(this).getRequestQueue().add(jsonRequest);
    }

    /**
     * A failed invite lookup falls back to the same geozone-or-main-screen choice
     * proceedToNextScreen makes without a token, so startup always continues.
     */
    private final Response.Listener<JSONObject> inviteInfoListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            try {
                JSONObject resultObject = response.optJSONObject("result");
                if (resultObject.optBoolean("error")) {
                    Log.e("ShopApp", "Error loading token referrer info");
                    if (prefs.isFirstUse()) {
                        fetchGeozones();
                    } else {
                        openMainScreen();
                    }
                } else {
                    JSONObject responseObject = response.optJSONObject("response");
                    // On first use the inviter's section, geozone and country are adopted and
                    // first use is cleared. This is why the geozone request and the
                    // first-configuration screen are skipped on this path.
                    if (prefs.isFirstUse()) {
                        prefs.setSectionId(responseObject.optString("section_id"));
                        prefs.setSectionName(responseObject.optString("section_name"));
                        prefs.setGeozoneId(responseObject.optString("geozone_id"));
                        prefs.setGeozoneName(responseObject.optString("geozone_name"));
                        prefs.setCountryId(responseObject.optString("country_id"));
                        prefs.setFirstUse(false);
                    }
                    // Passed to loadMainScreen so MainActivity receives the referral as
                    // invite_data.
                    ReferralInfo referral = ReferralInfo.fromJson(responseObject);
                    loadMainScreen(referral);
                }
            } catch (final Exception e){
                Log.e("ShopApp", "Catch error loading token referrer info");
                if (prefs.isFirstUse()) {
                    fetchGeozones();
                } else {
                    openMainScreen();
                }
            }
        }
    };

    /**
     * Network failures take the same fallback as the other invite-info error paths.
     */
    private final Response.ErrorListener inviteInfoErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.e("ShopApp", "Failure loading token referrer info");
            if(prefs.isFirstUse()){
                fetchGeozones();
            } else {
                openMainScreen();
            }
        }
    };

    /**
     * Posts the stored referrer token; the reply is handled by inviteInfoListener or
     * inviteInfoErrorListener.
     */
    private void fetchInviteInfo(){
        JSONObject params = new JSONObject();
        try {
            // A JSONException here is only printed, and the request is sent with whatever the body
            // holds.
            params.put("token", prefs.getTokenReferrer());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = "https://api.store.example/v1/wsreferral/inviteinfo";
        // method 1: POST
        HeaderJsonRequest jsonRequest = new HeaderJsonRequest(SplashScreenActivity.this, 1, url, null, params, inviteInfoListener, inviteInfoErrorListener);
        VolleySingleton.getInstance(this).getRequestQueue().add(jsonRequest);
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Views">

    AlertDialog createErrorDialog(){
        // Startup cannot continue after a failed geozone or main-screen load, so the dialog's only
        // button closes the splash.
        AlertDialog.Builder builder = new AlertDialog.Builder(SplashScreenActivity.this);
        builder.setMessage(getString(R.string.splash_initial_error_msg))
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                        // Finishing here ends startup, because the splash is the activity that
                        // would otherwise open the next screen.
                        finish();
                    }
                });
        return builder.create();
    }

    // </editor-fold>
}
