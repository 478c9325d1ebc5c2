// Stand-in for Firebase's disconnect operations (com.firebase.client.OnDisconnect): writes kept
// until the client goes offline (Firebase.goOffline), then made in the order they were set.
package com.firebase.client;

public class OnDisconnect {

    private final Firebase ref;

    OnDisconnect(Firebase ref) {
        this.ref = ref;
    }

    /** Writes the value at the location on disconnect. */
    public void setValue(Object value) {
        InMemoryDatabase.onDisconnect(ref, value);
    }

    /** Removes the location on disconnect. */
    public void removeValue() {
        InMemoryDatabase.onDisconnect(ref, null);
    }
}
