/*
 * Calls the shop's API from tests through the app's own Volley queue and waits for each reply.
 * call wraps a HeaderJsonRequest, adds it to the queue the app's screens use, and blocks on
 * TestHost.waitFor until a listener fills its one-slot array. emptyCart, add, choosePayment and
 * removeCards are built on call and seed or reset server state. keepCard instead runs the app's
 * card manager through two chained callbacks. A failed call returns an empty JSONObject, so
 * callers that chain optJSONObject(...) on it get null and throw.
 */
package com.symerix.cart;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.symerix.TestHost;
import com.symerix.prefs.AppPreferences;
import com.symerix.volley.HeaderJsonRequest;
import com.symerix.volley.VolleySingleton;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** Test support: calls the shop's API with the app's own session, as the app's screens do. */
public final class ShopCalls {

    /**
     * Static helpers only, never instantiated.
     */
    private ShopCalls() {
    }

    public static JSONObject call(int method, String url, JSONObject body) throws Exception {
        // A one-element array lets the anonymous listeners hand the reply back through a final
        // local.
        final JSONObject[] reply = new JSONObject[1];
        HeaderJsonRequest r = new HeaderJsonRequest(RuntimeEnvironment.getApplication(), method, url, null, body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        reply[0] = response;
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // An error still fills the slot so the wait ends; the empty object marks
                        // the failure for the caller.
                        reply[0] = new JSONObject();
                    }
                });
        VolleySingleton.getInstance(RuntimeEnvironment.getApplication()).getRequestQueue().add(r);
        // Either listener ends the wait, so a reply is returned whether the request succeeded or
        // failed.
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return reply[0] != null;
            }
        });
        return reply[0];
    }

    /** Removes every line of the session's cart. */
    public static void emptyCart() throws Exception {
        // Volley's 0 is a GET; each line's item_id names the line to delete.
        JSONArray lines = call(0, "https://api.shop.example/v1/wscart/cart", null).optJSONObject("response").optJSONArray("cart");
        for (int i = 0; i < lines.length(); i++) {
            // Volley's 3 is a DELETE, sent once per line.
            call(3, "https://api.shop.example/v1/wscart/cart/" + lines.optJSONObject(i).optString("item_id"), null);
        }
        // The stored count is set to zero so the app's stored count matches the emptied cart.
        new AppPreferences(RuntimeEnvironment.getApplication()).setCartNumItems(0);
    }

    /** Adds a product as the product page does (body fields beyond product_id and units in extra) and stores the count. */
    public static int add(String productId, int units, JSONObject extra) throws Exception {
        // The extra object is used as the body itself, so the caller's object gets product_id and
        // units written into it, overwriting any such keys.
        JSONObject body = extra == null ? new JSONObject() : extra;
        body.put("product_id", productId).put("units", units);
        // Volley's 1 is a POST; the reply's response is read as the new count, and optInt yields 0
        // when it is missing.
        int count = call(1, "https://api.store.example/v1/wscart/cart", body).optInt("response");
        new AppPreferences(RuntimeEnvironment.getApplication()).setCartNumItems(count);
        return count;
    }

    /** Chooses the order's payment method, as the checkout's rows do. */
    public static JSONObject choosePayment(String moduleId) throws Exception {
        // A PUT on the order sets only its payment module; other tests pass ids shaped like
        // 7-user-token to choose a stored card.
        return call(2, "https://api.shop.example/v2/wsorder/order", new JSONObject().put("payment_module_id", moduleId));
    }

    /** Removes every card the customer keeps. */
    public static void removeCards() throws Exception {
        JSONArray cards = call(0, "https://api.shop.example/v1/wscctpv/cclisttokens", null).optJSONArray("response");
        // A missing response array ends the loop at once instead of throwing.
        for (int i = 0; cards != null && i < cards.length(); i++) {
            call(1, "https://api.store.example/v1/wscctpv/ccremoveuser", new JSONObject()
                    .put("id_user", cards.optJSONObject(i).optString("id_user"))
                    .put("token_user", cards.optJSONObject(i).optString("token_user")));
        }
    }

    /** Keeps a card for the customer through the app's card flow (gateway, then token); returns its user and token. */
    public static String[] keepCard(String pan) throws Exception {
        // Slot 0 gets the user id, slot 1 the token, and slot 2 the outcome: "kept" or an error
        // message, whose arrival ends the wait.
        final String[] ids = new String[3];
        final com.symerix.paytpv.PayTpvManager manager = new com.symerix.paytpv.PayTpvManager(RuntimeEnvironment.getApplication());
        final com.symerix.paytpv.CardData card = new com.symerix.paytpv.CardData();
        card.setCard(pan);
        card.setMonth("12");
        card.setYear("35");
        card.setCvv("123");
        // The owner is a SHA-1 hash of the card number.
        card.setOwner(com.symerix.utils.codec.HashUtils.sha1(pan));
        manager.setCardListener(new com.symerix.paytpv.PayTpvCallback() {
            @Override
            public void onSuccess(String userId, String userToken) {
                ids[0] = userId;
                ids[1] = userToken;
                // Success of the first step starts the second: the token is added for the same
                // card, and its listener writes the outcome.
                manager.addToken(userId, userToken, card);
            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                ids[2] = errorMessage;
            }
        });
        manager.setTokenListener(new com.symerix.paytpv.AddTokenListener() {
            @Override
            public void onTokenAdded() {
                ids[2] = "kept";
            }

            @Override
            public void onError(int errorCode, String message) {
                ids[2] = message;
            }
        });
        // Starts the flow; nothing else is waited on before slot 2 is set.
        manager.addUserInfo(true, card);
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ids[2] != null;
            }
        });
        // Any outcome other than "kept" fails the calling test with the gateway's message.
        if (!"kept".equals(ids[2])) throw new AssertionError(ids[2]);
        return ids;
    }
}
