/*
 * Turns a realtime database value into a typing flag for the chat service. Each change is read as
 * a String and parsed with Boolean.parseBoolean, so only "true" in any letter case gives true and
 * any other text gives false. Null values are skipped.
 */
package com.symerix.chat.fbchat.listeners;

import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.symerix.chat.fbchat.ChatService;

public class AgentTypingListener implements ValueEventListener
{
    private final ChatService service;

    public AgentTypingListener(ChatService service)
    {
        this.service = service;
    }

    @Override
    public void onCancelled(FirebaseError error)
    {
    }

    @Override
    public void onDataChange(DataSnapshot snapshot)
    {
        if(null!=snapshot) {
            String typing = snapshot.getValue(String.class);

            if(null!=typing) {
                boolean state = Boolean.parseBoolean(typing);
                service.broadcastTypingState(state);
            }
        }
    }
}
