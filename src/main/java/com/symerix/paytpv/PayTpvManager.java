/*
 * Registers, tokenizes and removes payment cards by sending JSON requests to the store's wscctpv
 * endpoints through the shared Volley request queue, then reports each outcome to a listener. Each
 * public operation delegates to one private request builder and answers through its own listener
 * field: cardListener for registration, tokenListener for adding a token, and removeListener for
 * removal. Registration can take a second step: when the server reply has no id_user, the reply
 * and the raw card fields go to a PayTpvTask, whose result decides success. Listener fields are
 * read only when a reply arrives, so a listener set after the call but before the reply is still
 * used. A null listener silently drops the outcome. Error codes are 2 for a server-reported error,
 * 3 for a PayTPV failure, 4 for a transport error and 5 for an unreadable registration reply.
 */
package com.symerix.paytpv;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.symerix.R;
import com.symerix.volley.HeaderJsonRequest;
import com.symerix.volley.VolleySingleton;

import org.json.JSONException;
import org.json.JSONObject;

public class PayTpvManager {

    /**
     * Used both to resolve error strings and to reach the VolleySingleton queue.
     */
    Context context;
    PayTpvCallback cardListener;
    AddTokenListener tokenListener;
    RemoveUserListener removeListener;

    public PayTpvManager(Context context) {
        this.context = context;
    }

    /**
     * The outcome arrives asynchronously on cardListener, possibly after a PayTpvTask round trip.
     */
    public void addUserInfo(boolean newUser, CardData cardData) {
        postAddUserInfo(newUser, cardData);
    }

    /**
     * The outcome arrives asynchronously on removeListener.
     */
    public void removeUser(String userId, String userToken) {
        postRemoveUser(userId, userToken);
    }

    /**
     * The outcome arrives on tokenListener; here cardData supplies only the owner digest.
     */
    public void addToken(String userId, String userToken, CardData cardData) {
        postAddToken(userId, userToken, cardData);
    }

    public void setCardListener(PayTpvCallback listener) {
        this.cardListener = listener;
    }

    public void setTokenListener(AddTokenListener tokenListener) {
        this.tokenListener = tokenListener;
    }

    public void setRemoveListener(RemoveUserListener listener) {
        removeListener = listener;
    }

    // Sends the server response together with the card data to the PayTPV task
    private void requestCardToken(JSONObject response, CardData cardData) {

        // The card fields use the keys card, month, year and cw. If any put fails, the method
        // returns before the task starts, so cardListener hears nothing.
        JSONObject cardObject = new JSONObject();
        try {
            cardObject.put("card", cardData.getCard());
            cardObject.put("month", cardData.getMonth());
            cardObject.put("year", cardData.getYear());
            cardObject.put("cw", cardData.getCvv());
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        // The task receives the server reply in slot 0 and the card fields in slot 1.
        JSONObject[] params = new JSONObject[2];
        params[0] = response;
        params[1] = cardObject;

        new PayTpvTask() {
            @Override
            protected void onPostExecute(JSONObject result) {
                handleResponse(result);
            }

            // A null result maps to code 3 with the generic PayTPV message. An error_id of "0"
            // means success and passes on the id_user and token_user taken from the task's result.
            protected void handleResponse(JSONObject responseObject) {

                if (responseObject == null) {
                    if (cardListener != null)
                        cardListener.onError2(3, context.getString(R.string.card_paytpv_error));

                } else {
                    String errorId = responseObject.optString("error_id");
                    if (errorId.equalsIgnoreCase("0")) {
                        String userId = responseObject.optString("id_user");
                        String userToken = responseObject.optString("token_user");
                        if (cardListener != null)
                            cardListener.onSuccess(userId, userToken);
                    } else {
                        if (cardListener != null) {
                            // Known error ids use their message from PayTpvErrors.messages. An
                            // unknown id such as 1234 gives the generic message followed by a
                            // space and 1234.
                            if (PayTpvErrors.messages.containsKey(errorId)) {
                                cardListener.onError2(3, PayTpvErrors.messages.get(errorId));
                            } else {
                                cardListener.onError2(3, context.getString(R.string.card_paytpv_error) + " " + responseObject.optString("error_id"));
                            }
                        }
                    }
                }
            }
        }.execute(params);
    }

    /**
     * Sends the owner digest to ccadduserinfo. If the reply's response already holds id_user, the
     * method succeeds at once with that id and token. Otherwise the response is handed, together
     * with cardData, to requestCardToken; cardData is final so the listener can reach it later.
     */
    private void postAddUserInfo(boolean newUser, final CardData cardData) {

        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A missing result or response object throws a NullPointerException inside this
                // try, which is reported as code 5.
                try {
                    JSONObject result = response.optJSONObject("result");
                    if (result.optBoolean("error")) {
                        if (cardListener != null)
                            cardListener.onError2(2, result.optString("description"));
                    } else {
                        JSONObject respObj = response.optJSONObject("response");
                        if (!respObj.has("id_user")) {
                            requestCardToken(respObj, cardData);
                        } else {
                            if (cardListener != null)
                                cardListener.onSuccess(respObj.optString("id_user"), respObj.optString("token_user"));
                        }
                    }
                } catch (Exception ex) {
                    if (cardListener != null)
                        cardListener.onError2(5, context.getString(R.string.card_error));
                }
            }
        };

        Response.ErrorListener errorResponseListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (cardListener != null)
                    cardListener.onError2(4, context.getString(R.string.card_error));
            }
        };

        //Post params
        final JSONObject params = new JSONObject();
        try {
            // The JSON field is named digest but carries cardData.getOwner(). A failed put is only
            // printed, and the request is still queued.
            params.put("digest", cardData.getOwner());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HeaderJsonRequest ccAddUserInfo = new HeaderJsonRequest(context, 1,
                "https://api.store.example/v1/wscctpv/ccadduserinfo", null, params,
                successListener, errorResponseListener);

        // Queuing is asynchronous, so the method returns before either listener runs.
        VolleySingleton.getInstance(context).getRequestQueue().add(ccAddUserInfo);
    }

    /**
     * Sends the existing id_user and token_user, together with the owner digest, to ccaddtoken.
     * Only result.error is checked, so any other reply counts as success.
     */
    private void postAddToken(String userId, String userToken, final CardData cardData) {

        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                JSONObject result = response.optJSONObject("result");
                if (result.optBoolean("error")) {
                    if (tokenListener != null)
                        tokenListener.onError(2, result.optString("description"));
                } else {
                    if (tokenListener != null)
                        tokenListener.onTokenAdded();
                }
            }
        };

        Response.ErrorListener errorResponseListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (tokenListener != null)
                    tokenListener.onError(4, context.getString(R.string.card_error));
            }
        };

        //Post params
        JSONObject params = new JSONObject();
        try {
            params.put("id_user", userId);
            params.put("token_user", userToken);
            params.put("digest", cardData.getOwner());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HeaderJsonRequest ccAddToken = new HeaderJsonRequest(context, 1,
                "https://api.store.example/v1/wscctpv/ccaddtoken", null, params,
                successListener, errorResponseListener);

        VolleySingleton.getInstance(context).getRequestQueue().add(ccAddToken);
    }

    /**
     * Sends id_user and token_user to ccremoveuser. As with adding a token, a reply without
     * result.error counts as removed, and transport failures map to code 4.
     */
    private void postRemoveUser(String userId, String userToken) {

        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                JSONObject result = response.optJSONObject("result");
                if (result.optBoolean("error")) {
                    if (removeListener != null)
                        removeListener.onError(2, result.optString("description"));
                } else {
                    if (removeListener != null)
                        removeListener.onRemoved();
                }
            }
        };

        Response.ErrorListener errorResponseListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (removeListener != null)
                    removeListener.onError(4, context.getString(R.string.card_error));
            }
        };

        //Post params
        JSONObject params = new JSONObject();
        try {
            params.put("id_user", userId);
            params.put("token_user", userToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HeaderJsonRequest ccRemoveUserInfo = new HeaderJsonRequest(context, 1,
                "https://api.store.example/v1/wscctpv/ccremoveuser", null, params,
                successListener, errorResponseListener);

        VolleySingleton.getInstance(context).getRequestQueue().add(ccRemoveUserInfo);
    }
}
