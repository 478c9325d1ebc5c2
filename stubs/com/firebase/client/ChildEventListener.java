// Stand-in for Firebase's child listener (com.firebase.client.ChildEventListener).
package com.firebase.client;

public interface ChildEventListener {

    /** A child is there: each existing one when attached, then each new one. */
    void onChildAdded(DataSnapshot snapshot, String previousChildName);

    void onChildChanged(DataSnapshot snapshot, String previousChildName);

    void onChildRemoved(DataSnapshot snapshot);

    void onChildMoved(DataSnapshot snapshot, String previousChildName);

    void onCancelled(FirebaseError error);
}
