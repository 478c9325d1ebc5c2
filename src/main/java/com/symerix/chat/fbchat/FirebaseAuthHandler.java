/*
 * Receives the result of authWithCustomToken: success opens the chat session, and failure
 * broadcasts ERROR with chat_error_3 and stops the service.
 */
package com.symerix.chat.fbchat;

import com.firebase.client.AuthData;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.symerix.R;

class FirebaseAuthHandler implements Firebase.AuthResultHandler {
	final ChatService service;
	final String token;
	
	FirebaseAuthHandler(ChatService service, String token) {
		this.service = service;
		this.token = token;
	}

	// Ahora necesitamos enviar una petición de inicio de session!
	@Override
	public void onAuthenticated(AuthData authData) {
		// Passes on the same token that authenticated Firebase, so openChatSession stores it for
		// later resumeSession calls.
		service.openChatSession(this.token);
	}

	@Override
	public void onAuthenticationError(FirebaseError firebaseError) {
		// Error de autenticacion a firebase
		service.broadcastState(ChatService.ERROR, null, service.getString(R.string.chat_error_3));
		service.stopSelf();
	}
}
