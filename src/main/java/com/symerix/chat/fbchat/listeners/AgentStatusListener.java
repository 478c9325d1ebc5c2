/*
 * Relays a string status value from a realtime database value listener to the chat service. Each
 * change is read as a String and passed to ChatService.onConnectionStatusChanged. Null snapshots
 * and null values are ignored, and cancellation does nothing.
 */
package com.symerix.chat.fbchat.listeners;

import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.symerix.chat.fbchat.ChatService;

/**
 * Forwards the connection status value to the service whenever it changes.
 */
public class AgentStatusListener implements ValueEventListener
{
    private final ChatService service;

    public AgentStatusListener(ChatService service)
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
            String status = snapshot.getValue(String.class);

            if(null!=status) {
                service.onConnectionStatusChanged(status);
            }
        }
    }
}
