// Stand-in for Firebase's value listener (com.firebase.client.ValueEventListener).
package com.firebase.client;

public interface ValueEventListener {

    /** The value at the location, once when attached and again on each change. */
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(FirebaseError error);
}
