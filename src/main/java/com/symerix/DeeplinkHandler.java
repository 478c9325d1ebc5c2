/*
 * Turns an incoming VIEW intent into a screen choice reported through DeeplinkCallback.
 * handleIntent unwraps custom-scheme links and sends empty-path and app-download links to
 * onIntent(null). It resolves invite and referral links locally and forwards every other link to
 * requestRouting. requestRouting posts the link and the stored section id to the routing endpoint.
 * routingListener checks the result flag and hands the response object to handleRoutingResponse,
 * which may switch the stored section and then builds an Intent chosen by the numeric type, so
 * those outcomes arrive only after the network reply.
 */
package com.symerix;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.symerix.catalog.filters.ProductsFilterActivity;
import com.symerix.catalog.products.product.ProductActivity;
import com.symerix.cms.CampaignProductsActivity;
import com.symerix.company.shops.ShopActivity;
import com.symerix.company.shops.ShopParser;
import com.symerix.prefs.AppPreferences;
import com.symerix.staticweb.StaticWebActivity;
import com.symerix.staticweb.StaticWebUrls;
import com.symerix.volley.HeaderJsonRequest;
import com.symerix.volley.VolleySingleton;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DeeplinkHandler {

    /**
     * Read by the response listeners as well as by handleIntent, so every outcome, synchronous or
     * asynchronous, goes to this one callback.
     */
    DeeplinkCallback callback;
    private Context context;

    public DeeplinkHandler(Context context, DeeplinkCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Only checks for a VIEW action with non-null data; the scheme and path are not inspected, so
     * any such intent makes the caller build a handler.
     */
    public static boolean isDeeplinkIntent(Intent intent){
        String action = intent.getAction();
        String data = intent.getDataString();
        return action != null && data != null && Intent.ACTION_VIEW.equals(action);
    }

    /**
     * Intents that are not VIEW or carry no data return without calling the callback at all, so
     * the caller gets no signal in that case.
     */
    public void handleIntent(Intent intent) {
        String action = intent.getAction();
        String data = intent.getDataString();
        if (Intent.ACTION_VIEW.equals(action) && data != null) {
            if (data.toLowerCase().startsWith("ntapp://main")) {
                // if scheme is custom, the link is in target_url
                Uri uri = Uri.parse(data);
                String longFormUrl = uri.getQueryParameter("target_url");
                data = longFormUrl != null ? longFormUrl : data;
            }
            boolean templateIsFilledWithEmpty = false;
            try {
                // If the main data url is empty
                Uri dataUri = Uri.parse(data);
                String path = dataUri.getPath();
                path = path.replaceAll("/", "");
                if (path.matches("")) {
                    templateIsFilledWithEmpty = true;
                }
            } catch (Exception ex) {
            }
            // Root links and links to the app-download page need no routing and end in
            // onIntent(null), which callers treat as "no specific screen".
            if (!templateIsFilledWithEmpty
                    && !data.toLowerCase().contains("/getapp/android")) {
                // Invite links are resolved without any network call: a missing or empty token
                // parameter reports onError, otherwise the token goes to onReferrer.
                if (data.toLowerCase().contains("/appinvite") || data.toLowerCase().contains("/appfbinvite")) {
                    // If the deeplink matches /appinvite or /appfbinvite
                    Uri dataUri = Uri.parse(data);
                    String referrer = dataUri.getQueryParameter("token");
                    if (referrer == null || referrer.matches("")) {
                        callback.onError();
                    } else {
                        callback.onReferrer(referrer);
                    }
                } else if (data.toLowerCase().contains("/apppreferral") || data.toLowerCase().contains("/mlink/preferral.html")) {
                    callback.onReferrals();
                } else {
                    // Every remaining link goes to the server, and its outcome arrives later
                    // through the routing listeners.
                    requestRouting(data);
                }
            } else {
                callback.onIntent(null);
            }
        }
    }


    /**
     * Builds a JSON body with the link as route and the stored section id. A JSONException while
     * filling it is only printed, and the request is still sent.
     */
    public void requestRouting(final String deeplink){

        Map<String, String> headers = new HashMap<String, String>();
        AppPreferences prefs = new AppPreferences(context);

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("route", deeplink);
            jsonBody.put("section_id", prefs.getSectionId());
        }catch (JSONException e) {
            e.printStackTrace();
        }

        // method 1: POST
        HeaderJsonRequest jsonRequest = new HeaderJsonRequest(context, 1, "https://api.store.example/v1/routing", null, jsonBody, routingListener, routingErrorListener);
        // Queued on the shared request queue; the method returns at once, and the reply reaches
        // routingListener or routingErrorListener.
        VolleySingleton.getInstance(context).getRequestQueue().add(jsonRequest);
    }

    /**
     * Expects a reply of the form {"result":{"error":bool},"response":{...}}. A missing result
     * object, or any exception thrown while handling the response, is caught and reported as
     * onError.
     */
    private final Response.Listener<JSONObject> routingListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(final JSONObject response) {
            try {
                JSONObject resultObject = response.optJSONObject("result");
                if(resultObject.optBoolean("error")){
                    callback.onError();
                }else {
                    handleRoutingResponse(response.optJSONObject("response"));
                }
            } catch (final Exception e) {
                callback.onError();
            }
        }
    };

    private final Response.ErrorListener routingErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            callback.onError();
        }
    };

    /**
     * Maps the server's routing object to a screen. A null object reports onError. When called
     * through routingListener, a non-numeric type makes Integer.parseInt throw
     * NumberFormatException, which that listener catches and turns into onError.
     */
    public void handleRoutingResponse(JSONObject routing){

        if (routing == null){
            callback.onError();
            return;
        }

        String type = routing.optString("type");
        if (type == null){
            callback.onError();
            return;
        }

        int requestedScreen = Integer.parseInt(type);
        JSONObject extra = routing.optJSONObject("payload");

        AppPreferences prefs = new AppPreferences(context);

        // A payload may move the user to another section. The stored section id and name are
        // replaced, and a toast is shown, only when the new id differs from the stored one and is
        // not the literal text null. This happens before the target Intent is built.
        if (extra != null && extra.has("new_section_id") && extra.has("new_section_name")) {
            if (extra.optString("new_section_id") != null
                    && extra.optString("new_section_name") != null
                    && !extra.optString("new_section_id").equals(prefs.getSectionId())
                    && !extra.optString("new_section_id").matches("null")) {
                prefs.setSectionId(extra.optString("new_section_id"));
                prefs.setSectionName(extra.optString("new_section_name"));
                Toast.makeText(context
                        , context.getString(R.string.section_change) + " " + extra.optString("new_section_name")
                        , Toast.LENGTH_LONG).show();
            }
        }

        Intent next;
        Bundle bundle;
        // Example: type "3" with id_resource "42" yields a ProductActivity intent with id_product
        // "42". Types 5 and 7, like any other unlisted value, fall to default and report onError.
        switch (requestedScreen) {

            //Category Products
            case 1:

                // Cases 1 and 2 differ only in filter_type and in the payload key read for
                // filter_name; the payload extras are skipped when there is no payload.
                next = new Intent().setClass(context, ProductsFilterActivity.class);
                next.putExtra("list_source", "Deeplink List");
                next.putExtra("list_position", 0);
                next.putExtra("filter_type", "wsfilter/catproducts");
                next.putExtra("filter_id", routing.optString("id_resource"));
                if (extra != null) {
                    next.putExtra("filter_section", extra.optString("section_id"));
                    next.putExtra("filter_name", extra.optString("category_name"));
                }
                callback.onIntent(next);
                break;

            //Manufacturer Products
            case 2:

                next = new Intent().setClass(context, ProductsFilterActivity.class);
                next.putExtra("list_source", "Deeplink List");
                next.putExtra("list_position", 0);
                next.putExtra("filter_type", "wsfilter/manproducts");
                next.putExtra("filter_id", routing.optString("id_resource"));
                if (extra != null) {
                    next.putExtra("filter_section", extra.optString("section_id"));
                    next.putExtra("filter_name", extra.optString("manufacturer_name"));
                }
                callback.onIntent(next);
                break;
            //SingleProduct
            case 3:

                next = new Intent().setClass(context, ProductActivity.class);
                next.putExtra("list_source", "Deeplink List");
                next.putExtra("list_position", 0);
                next.putExtra("id_product", routing.optString("id_resource"));

                callback.onIntent(next);
                break;

            //NewProducts
            case 4:

                next = new Intent().setClass(context, StaticWebActivity.class);
                next.putExtra("list_source", "Deeplink List");
                next.putExtra("list_position", 0);
                // The resource id is appended directly to the page URL taken from StaticWebUrls.
                next.putExtra("url", StaticWebUrls.getPageUrl(12) + routing.optString("id_resource"));
                next.putExtra("title", context.getString(R.string.new_title));
                callback.onIntent(next);
                break;

            case 6:

                // Type 6 leads to no particular screen, so the caller continues its normal flow.
                callback.onIntent(null);
                break;

            //CampaignProducts
            case 8:

                next = new Intent().setClass(context, CampaignProductsActivity.class);
                next.putExtra("list_source", "Deeplink List");
                next.putExtra("list_position", 0);
                next.putExtra("id_campaign", routing.optString("id_resource"));
                if (extra != null){
                    next.putExtra("name_campaign", extra.optString("promo_name"));
                    next.putExtra("filter_section", extra.optString("section_id"));
                }
                callback.onIntent(next);
                break;

            // Shop
            case 9:

                next = new Intent().setClass(context, ShopActivity.class);
                next.putExtra("list_source", "Deeplink List");
                next.putExtra("list_position", 0);
                // The shop object is read from the payload's shop entry and parsed by ShopParser
                // before being attached.
                next.putExtra("shop", ShopParser.fromJson(extra.optJSONObject("shop")));
                callback.onIntent(next);
                break;

            // Referrals
            case 10:

                // The referrals page gets only url and title, passed through a Bundle, and none of
                // the list_source or list_position extras the other cases set.
                String url = StaticWebUrls.getPageUrl(13);
                next = new Intent().setClass(context, StaticWebActivity.class);
                bundle = new Bundle();
                bundle.putString("url", url);
                bundle.putString("title", context.getString(R.string.referrals_title));
                next.putExtras(bundle);
                callback.onIntent(next);
                break;

            default:

                callback.onError();
                break;

        }

    }

}
