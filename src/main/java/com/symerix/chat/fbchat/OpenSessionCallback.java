/*
 * Stores the "response" string from openSession as the session id, and starts agent status
 * listening if validateSession accepts it. On rejection validateSession has already broadcast and
 * stopped the service. A null reply broadcasts ERROR and stops.
 */
package com.symerix.chat.fbchat;

import com.symerix.R;
import com.symerix.chat.http.JsonResultListener;

import org.json.JSONObject;

class OpenSessionCallback implements JsonResultListener {
	final ChatService service;

	OpenSessionCallback(ChatService service) {
		this.service = service;
	}

	@Override
	public void onResult(JSONObject json) {
		if (json != null) {
			service.sessionId = json.optString("response");

			if (!service.validateSession())
				return;

			service.listenAgentStatus();

		} else {
			service.broadcastState(ChatService.ERROR, null, service.getString(R.string.chat_error_0));
			service.stopSelf();
		}
	}

}
