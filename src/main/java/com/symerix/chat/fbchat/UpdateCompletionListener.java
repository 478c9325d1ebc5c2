/*
 * Completion callback for sendMessage's write. Success sets the message to STATUS_SENT both in the
 * database, by its own id, and in the in-memory object, then broadcasts MESSAGES_READ. Errors and
 * exceptions are only printed, so the status stays as it was.
 */
package com.symerix.chat.fbchat;

import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.symerix.chat.MessageChat;
import com.symerix.chat.database.ChatDatabase;

class UpdateCompletionListener implements Firebase.CompletionListener {
	final ChatService service;
	final MessageChat chat;
	
	UpdateCompletionListener(ChatService service, MessageChat chat) {
		this.service = service;
		this.chat = chat;
	}
	
	@Override
	public void onComplete(FirebaseError firebaseError,
			Firebase firebase) {
		try {
			if (firebaseError == null) {
				ChatDatabase dbManager = new ChatDatabase(service.getApplicationContext());
				dbManager.open();
				dbManager.updateStatus(this.chat.getIdMessage(),
						MessageChat.STATUS_SENT); // enviado
				dbManager.close();
				this.chat.setStatus(MessageChat.STATUS_SENT);
				// The same broadcast code is sent here as for read changes.
				service.broadcastState(ChatService.MESSAGES_READ, null, null);
			} else {
				System.err.println("Error de escritura: Mensaje-> "
						+ firebaseError.getMessage());
			}
		}
		catch (Exception e) {
			System.err.println("Error de escritura");
		}

	}
}
