/*
 * Handles the reply to the customer token request. A non-empty "response" string goes to
 * handleCustomerToken. An empty one broadcasts ERROR with chat_error_2, and a null reply
 * broadcasts ERROR with chat_error_0; both then stop the service.
 */
package com.symerix.chat.fbchat;

import com.symerix.R;
import com.symerix.chat.http.JsonResultListener;

import org.json.JSONObject;

class CustomerTokenCallback implements JsonResultListener {
	final  ChatService service;
	
	CustomerTokenCallback(ChatService service) {
		this.service = service;
	}

	@Override
	public void onResult(JSONObject json) {
		if (json != null) {
			String jwtToken = json.optString("response");
			if (!jwtToken.isEmpty()) {
				service.handleCustomerToken(jwtToken);
			} else {
				service.broadcastState(ChatService.ERROR, null, service.getString(R.string.chat_error_2));
				service.stopSelf();
			}
		} else {
			service.broadcastState(ChatService.ERROR, null, service.getString(R.string.chat_error_0));
			service.stopSelf();
		}
	}
}
