package com.symerix.volley;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.symerix.prefs.AppPreferences;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/** Clase que extiende de {@link JsonObjectRequest} añadiendo cabeceras personalizadas. */
public class HeaderJsonRequest extends JsonObjectRequest {

    /** Mapa de Strings que contiene los parámetros de la petición web. */
    private final Map<String, String> customHeaders;

    /** El contexto desde el que se crea la petición. */
    private final Context context;

    /**
     * @param context El contexto desde el que se crea la petición.
     * @param method El método HTTP a usar.
     * @param url La URL de la petición.
     * @param customHeaders Parámetros específicos de cada petición.
     * @param jsonRequest El objeto JSONObject usado como cuerpo de la petición.
     * @param listener Listener que escucha cuando finaliza la petición.
     * @param errorListener Listener que escucha cuando ocurre un error.
     */
    public HeaderJsonRequest(Context context, int method, String url, Map<String, String> customHeaders,
                             JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
        // The timeout is 300000 ms (five minutes) with 0 retries, so each request is sent only
        // once. The multiplier has no effect without retries.
        setRetryPolicy(new DefaultRetryPolicy(300000, 0, 1.0f));
        this.customHeaders = customHeaders;
        this.context = context;
    }

    @Override
    protected Map<String, String> getParams() {
        // The constructor's map goes out as parameters, not as HTTP headers. getHeaders builds
        // those separately.
        return customHeaders;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        // Headers are stored before the body is parsed, so the session value is saved even if
        // parsing then fails.
        storeResponseHeaders(response.headers);
        return super.parseNetworkResponse(response);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        AppPreferences appPrefs = new AppPreferences(context);

        // Sobreescribimos el método getHeaders() para devolver cabeceras personalizadas.
        Map<String, String> customHeaders = super.getHeaders();
        // An empty map from super is replaced by a new HashMap, because Volley's default empty map
        // is immutable.
        if ((customHeaders == null) || customHeaders.equals(Collections.emptyMap())) {
            customHeaders = new HashMap<>();
        }

        // These defaults are sent if the package lookup fails. The device id is read after the
        // lookup, so it stays empty then too.
        String appVersion = "0";
        String deviceId = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion = packageInfo.versionName;
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (PackageManager.NameNotFoundException exception) {
            // Ya insertamos los valores por defecto.
        }

        customHeaders.put("User-Agent", "nt_native_android - " + System.getProperty("http.agent") + " - v" + appVersion);
        customHeaders.put("Device-Lang", Locale.getDefault().getLanguage());
        customHeaders.put("Device-Id", deviceId);

        // The geozone header is sent on every request, including version and main-screen ones.
        customHeaders.put("GeoZone-Id", appPrefs.getGeozoneId());

        if (shouldAttachHeaders()) {
            // matches("") is true only for the empty string, so each header is added only when a
            // non-empty value is stored.
            if (!appPrefs.getStoreData().matches("")) {
                customHeaders.put("SymeRix", appPrefs.getStoreData());
            }
            if (!appPrefs.getStoreKml().matches("")) {
                customHeaders.put("SymeRixKML", appPrefs.getStoreKml());
            }
        }

        return customHeaders;
    }

    /** Devuelve un error cuyo mensaje es el cuerpo de la respuesta, si lo hay. */
    @Override
    protected VolleyError parseNetworkError(VolleyError response) {
        // The body is decoded with the platform default charset. The returned error carries only
        // that text, not the network response.
        return (response.networkResponse != null && response.networkResponse.data != null) ? new VolleyError(new String(response.networkResponse.data)) : response;
    }

    /** @param responseHeaders Almacena en las preferencias compartidas determinadas cabeceras de respuesta de la web. */
    void storeResponseHeaders(Map<String, String> responseHeaders) {
        AppPreferences appPrefs = new AppPreferences(context);
        if (shouldAttachHeaders()) {
            // Only the session header is stored from responses. The KML header is never updated
            // here.
            if (responseHeaders.containsKey("Symerix")) {
                appPrefs.setStoreData(responseHeaders.get("Symerix"));
            }
        }
    }

    /** Las peticiones de versión y de pantalla principal no envían ni guardan estas cabeceras. */
    private boolean shouldAttachHeaders() {
        String url = getUrl();
        // This is a substring test on the full URL, so any URL containing either path is excluded.
        return !(url.contains("wsapps/version") || url.contains("wsmainscreen/mainscreen"));
    }

}
