package com.symerix.chat.fbchat.listeners;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.GenericTypeIndicator;
import com.firebase.client.ValueEventListener;
import com.symerix.chat.fbchat.ChatService;

import java.util.ArrayList;
import java.util.List;

public class ConnectedListener implements ValueEventListener
{

    /**
     * The service owning the listener
     */
    final ChatService service;

    private Firebase statusRef;
    private ValueEventListener statusListener;
    private Firebase closedSessionsRef;
    private ValueEventListener closedSessionsListener;

    /**
     * Creates a new listener given the parent service
     *
     * @param service the service
     */
    public ConnectedListener(ChatService service)
    {

        this.service = service;
    }

    @Override
    public void onCancelled(FirebaseError error)
    {
    }

    /**
     * Sets up the user presence when the snapshot reports a connection
     *
     * @param dataSnapshot the data
     */
    @Override
    public void onDataChange(DataSnapshot dataSnapshot)
    {
        // The snapshot must hold a Boolean. A missing value throws here on unboxing.
        final boolean connected = (Boolean) dataSnapshot.getValue();

        // This runs on every transition to connected. Each reconnect replaces the pair of
        // value listeners below and pushes another connection entry.
        if(connected) {
            // Set the user status automatically to offline on disconnect
            Firebase base = new Firebase(service.getFirebaseUrl());
            // The disconnect write to offline is registered before online is written. A drop right
            // after the write therefore still leaves the status offline.
            final Firebase rootRef = base.child("users").child(service.getChatUserId());

            // Update the user status when disconnecting
            rootRef.child("status").onDisconnect().setValue("offline");

            // Force the online status
            rootRef.child("status").setValue("online");
            // While this client is connected, any write of "offline" to the status, matched
            // without regard to case, is answered by writing "online" back.
            if (statusListener != null) {
                statusRef.removeEventListener(statusListener);
            }
            statusRef = rootRef.child("status");
            statusListener = statusRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    String status = (String) dataSnapshot.getValue();

                    if (null!=status && status.equalsIgnoreCase("offline")) {
                        // Force the online status back when it goes offline
                        rootRef.child("status").setValue("online");

                    }

                }

                @Override
                public void onCancelled(FirebaseError firebaseError) {

                }
            });

            // Each change to closed_sessions re-registers a disconnect write holding the list plus
            // this session id. The id is only stored once the connection drops.
            if (closedSessionsListener != null) {
                closedSessionsRef.removeEventListener(closedSessionsListener);
            }
            closedSessionsRef = rootRef.child("closed_sessions");
            closedSessionsListener = closedSessionsRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    GenericTypeIndicator<List<String>> t = new GenericTypeIndicator<List<String>>() {};

                    // A missing node reads as null, which is handled in the else branch.
                    List<String> targetUserIds = dataSnapshot.getValue(t);

                    if (targetUserIds != null) {

                        // add closed session id to list if it's not present
                        if (!targetUserIds.contains(service.getSessionId())) {
                            // The disconnect write replaces the whole node with this copy of the
                            // list. Entries added by others after this read are overwritten when
                            // the client drops.
                            targetUserIds.add(service.getSessionId());

                            // Set new list
                            rootRef.child("closed_sessions").onDisconnect().setValue(targetUserIds);
                        }

                    } else {

                        // List is null, create new list and set it on disconnect
                        targetUserIds = new ArrayList<>();
                        targetUserIds.add(service.getSessionId());

                        rootRef.child("closed_sessions").onDisconnect().setValue(targetUserIds);
                    }
                }

                @Override
                public void onCancelled(FirebaseError firebaseError) {

                }
            });

            // User connection
            Firebase sessionRef = base.child("sessions").child("active_sessions").child(service.getSessionId());
            // push() gives every connection its own child. Each reconnect or device adds an entry,
            // and each entry is removed only by its own disconnect.
            Firebase connectionRef = sessionRef.child("user_connection").push();

            // Remove the current connection ref when disconnect
            connectionRef.onDisconnect().removeValue();

            // Mark the session connection online
            connectionRef.setValue("online");
        }
    }
}
