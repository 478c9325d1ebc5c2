/*
 * Receives a request's JSON result on the UI thread; null means the request failed.
 */
package com.symerix.chat.http;

import org.json.JSONObject;

public interface JsonResultListener {
    void onResult(JSONObject result);
}
