/*
 * Keeps the device's push registration current. getRegistrationId returns the saved token, and
 * when that token is empty or was saved under another app version, it starts a GcmRegisterTask in
 * the background. That task calls storeRegistration, which saves the new token with the current
 * version code and posts it to the server. A server error or failure clears the token, so the next
 * getRegistrationId call registers again.
 */
package com.symerix.gcm;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.symerix.prefs.AppPreferences;
import com.symerix.volley.HeaderJsonRequest;
import com.symerix.volley.VolleySingleton;

import org.json.JSONException;
import org.json.JSONObject;

public class PushRegister {

    public static String getRegistrationId(Context context) {

        final AppPreferences preferences = new AppPreferences(context);

        String registrationId = preferences.getPushToken();
        Log.d("PushRegister", "Registro GCM encontrado");
        // A version change invalidates the saved token, so the caller gets an empty string and a
        // fresh registration starts.
        if (preferences.getPushAppVersion() != getAppVersionCode(context)) {
            Log.d("PushRegister", "Nueva versión de la aplicación.");
            registrationId = "";
        }
        // matches with an empty pattern is true only for an empty string. The task returns at
        // once, so the caller still gets the empty string while registration runs.
        if (registrationId.matches("")) {
            new GcmRegisterTask(new PushRegister(), context).execute(new String[0]);
        }

        return registrationId;
    }

    private static int getAppVersionCode(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Should never happen
            throw new RuntimeException("Error al obtener versión: " + e);
        }
    }

    final void storeRegistration(Context context, String registrationId) {

        AppPreferences preferences = new AppPreferences(context);
        preferences.setPushToken(registrationId);
        // The version is saved with the token so that getRegistrationId can detect a later app
        // update.
        preferences.setPushAppVersion(getAppVersionCode(context));

        sendRegistrationToServer(context);
    }

    private void sendRegistrationToServer(Context context) {

        final AppPreferences preferences = new AppPreferences(context);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A result flagged as an error clears the token, and so does a reply with no
                    // result object, which is caught as an exception.
                    if (response.optJSONObject("result").optBoolean("error")) {
                        preferences.setPushToken("");
                    } else {
                        Log.i("GCM Push Register", "Token actualizado en servidor");
                    }
                } catch (Exception error) {
                    preferences.setPushToken("");
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                preferences.setPushToken("");
            }
        };

        JSONObject params = new JSONObject();
        try {
            // The request body carries the saved token, the device's ANDROID_ID and the status
            // "active".
            String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            params.put("push_token", preferences.getPushToken());
            params.put("device_uuid", android_id);
            params.put("status", "active");
        } catch (JSONException e) {
            preferences.setPushToken("");
            return;
        }
        HeaderJsonRequest request = new HeaderJsonRequest(context, Request.Method.POST, "https://api.store.example/v1/wspush/register", null, params, responseListener, errorListener);
        VolleySingleton.getInstance(context).getRequestQueue().add(request);
    }
}
