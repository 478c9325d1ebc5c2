/*
 * Runs on its own thread, started by showMessage: downloads the thumbnail, attaches it and stores
 * the message. If the download returns null, the message is neither stored nor shown here.
 */
package com.symerix.chat.fbchat;

import android.graphics.Bitmap;

import com.symerix.chat.MessageChat;

class ThumbnailLoader implements Runnable {
	final ChatService service;
	final MessageChat chat;
	
	ThumbnailLoader(ChatService service, MessageChat chat) {
		this.service = service;
		this.chat = chat;
	}

	@Override
	public void run() {
		Bitmap bitmapImage = this.service.downloadBitmap(this.chat.getMedia_info().getMedia_thumb());
		
		if(bitmapImage!=null) 
		{
			this.chat.getMedia_info().setThumbImage(bitmapImage);

			this.service.storeAndShowMessage(this.chat);
		}
	}
}
