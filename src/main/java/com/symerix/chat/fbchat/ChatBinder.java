/*
 * Hands bound clients the running ChatService instance through the binder that onBind returns.
 */
package com.symerix.chat.fbchat;

import android.os.Binder;

public class ChatBinder extends Binder{
    final ChatService service;
    
    public ChatBinder(ChatService service) {
        this.service = service;
    }

    public ChatService getService()
    {
        return service;
    }

}
