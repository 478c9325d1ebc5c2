/*
 * Maps each child of a realtime database message list into a MessageChat and hands it to the chat
 * service. Added children go to showMessage, and changed children go to markMessageRead. Both
 * paths first stamp the message with its database key, and tag its media as video when the MIME
 * type contains "video". Removal, moves and cancellation are ignored.
 */
package com.symerix.chat.fbchat.listeners;

import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.symerix.chat.AttachedFile;
import com.symerix.chat.MessageChat;
import com.symerix.chat.fbchat.ChatService;

/**
 * Listener for the messages in the conversation.
 */
public class MessagesListener implements ChildEventListener
{

    /**
     * Keeps a reference to the parent service
     */
    private final ChatService service;

    /**
     * Creates an instance of the listener given the parent service
     */
    public MessagesListener(ChatService service)
    {
        this.service = service;
    }

    @Override
    public void onChildAdded(DataSnapshot dataSnapshot, String previousChild)
    {
        try {
            // Any exception is swallowed, including the one from a snapshot with no value that
            // maps to a null message, so that one child is skipped without stopping later
            // callbacks.
            MessageChat message = dataSnapshot.getValue(MessageChat.class);
            message.setIdMessage(dataSnapshot.getRef().getKey());

            if (message.getMime_type() != null && message.getMedia_info() != null)
                if (message.getMime_type().contains("video"))
                    message.getMedia_info().setMediaType(AttachedFile.TYPE_VIDEO);
            service.showMessage(message);
        } catch (Exception ignored) {}

    }

    @Override
    public void onChildChanged(DataSnapshot dataSnapshot, String previousChild) {
        try {
            MessageChat message = dataSnapshot.getValue(MessageChat.class);
            message.setIdMessage(dataSnapshot.getRef().getKey());

            if (message.getMime_type() != null && message.getMedia_info() != null)
                if (message.getMime_type().contains("video"))
                    message.getMedia_info().setMediaType(AttachedFile.TYPE_VIDEO);

            service.markMessageRead(message);
        } catch (Exception ignored) {}
    }

    @Override
    public void onChildRemoved(DataSnapshot dataSnapshot) {}

    @Override
    public void onChildMoved(DataSnapshot dataSnapshot, String previousChild) {}

    @Override
    public void onCancelled(FirebaseError firebaseError) {}
}
