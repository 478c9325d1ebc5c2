/*
 * Handles the provider's getToken reply. A non-empty "response" is the Firebase token and goes to
 * authenticateFirebase. An empty one broadcasts ERROR with chat_error_2, and a null reply
 * broadcasts ERROR with chat_error_0; both stop the service.
 */
package com.symerix.chat.fbchat;

import com.symerix.R;
import com.symerix.chat.http.JsonResultListener;

import org.json.JSONObject;

// Obteniendo la data de FIREBASE!
class SessionTokenCallback implements JsonResultListener {

	final ChatService service;

	SessionTokenCallback(ChatService service) {
		this.service = service;
	}

	@Override
	public void onResult(JSONObject json) {
		if (json != null) {
			String firebaseToken = json.optString("response");
			if (firebaseToken != null && !firebaseToken.isEmpty()) {
				service.authenticateFirebase(firebaseToken);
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
