/*
 * Run by setUiState's delayed post: shows the timeout toast and stops the service, whose onDestroy
 * turns the chat off.
 */
package com.symerix.chat.fbchat;

import android.widget.Toast;

import com.symerix.R;

class SessionTimeoutTask implements Runnable {
	final ChatService service;
	
	SessionTimeoutTask(ChatService service) {
		this.service = service;
	}

	@Override
	public void run() {
		Toast.makeText(this.service, this.service.getString(R.string.chat_end_timeout),
				Toast.LENGTH_LONG).show();
		service.stopSelf();
	}
	
	
}
