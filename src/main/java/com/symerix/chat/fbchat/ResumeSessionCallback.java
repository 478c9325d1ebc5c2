/*
 * Handles the resumeSession reply. A valid session id puts the service back to CONNECTED and
 * repeats the SESSION_DATA broadcast and chat-on flag that onConnectionStatusChanged sends on
 * first connect. An invalid id is handled inside validateSession. A null reply sets DISCONNECTED,
 * broadcasts ERROR with chat_error_6 and stops the service.
 */
package com.symerix.chat.fbchat;

import com.symerix.R;
import com.symerix.chat.http.JsonResultListener;

import java.util.HashMap;

import org.json.JSONObject;

class ResumeSessionCallback implements JsonResultListener {

	final ChatService service;

	ResumeSessionCallback(ChatService service) {
		this.service = service;
	}

	@Override
	public void onResult(JSONObject json) {
		if (json != null) {
			service.sessionId = json.optString("response");

			if (!service.validateSession())
				return;
			// Valida session pero mediante RECONEXION! con resumeSession
			service.connectionState = ChatService.CONNECTED;
			HashMap<String, String> extras = new HashMap<String, String>();
			extras.put("user_id", service.userId);
			extras.put("agent_name", "completar!");
			extras.put("sessionId", service.sessionId);
			service.broadcastState(ChatService.SESSION_DATA, extras, null);
			service.settings.setChatOn(true);

		} else {
			service.connectionState = ChatService.DISCONNECTED;
			service.broadcastState(ChatService.ERROR, null, service.getString(R.string.chat_error_6));
			service.stopSelf();
		}
	}
}
