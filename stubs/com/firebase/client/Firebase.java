// Stand-in for the Firebase realtime database client (com.firebase.client.Firebase). The service
// can't be had here, so the tree lives in this process, one per URL host, and every reference of
// the process shares it: writes (setValue, updateChildren, removeValue, push) change it at once,
// and the value and child listeners are told on the main thread, as the real client does.
// ".info/connected" is true between goOnline (or a successful custom-token auth) and goOffline.
// goOffline makes the disconnect writes and ends the listeners of this process, whose client is
// gone.
package com.firebase.client;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.List;

public class Firebase {

    /** Told when a write is done. */
    public interface CompletionListener {
        void onComplete(FirebaseError error, Firebase ref);
    }

    /** Told how an authentication went. */
    public interface AuthResultHandler {
        void onAuthenticated(AuthData authData);

        void onAuthenticationError(FirebaseError error);
    }

    final String scheme;
    final String host;
    final List<String> path;

    /** A reference to the location that the URL names, e.g. https://host/a/b. */
    public Firebase(String url) {
        if (url == null) {
            throw new IllegalArgumentException("No URL");
        }
        String rest = url.trim();
        int schemeEnd = rest.indexOf("://");
        String s = "https";
        if (schemeEnd >= 0) {
            s = rest.substring(0, schemeEnd);
            rest = rest.substring(schemeEnd + 3);
        }
        int query = rest.indexOf('?');
        if (query >= 0) {
            rest = rest.substring(0, query);
        }
        int slash = rest.indexOf('/');
        String h = slash >= 0 ? rest.substring(0, slash) : rest;
        if (h.isEmpty()) {
            throw new IllegalArgumentException("No host in URL: " + url);
        }
        this.scheme = s;
        this.host = h.toLowerCase(java.util.Locale.ROOT);
        this.path = Collections.unmodifiableList(
                InMemoryDatabase.segments(slash >= 0 ? rest.substring(slash + 1) : ""));
    }

    Firebase(String scheme, String host, List<String> path) {
        this.scheme = scheme;
        this.host = host;
        this.path = Collections.unmodifiableList(new ArrayList<String>(path));
    }

    /** Keeps the application context (nothing needs it here). */
    public static void setAndroidContext(Context context) {
        InMemoryDatabase.setContext(context);
    }

    /** Connects: ".info/connected" becomes true. */
    public static void goOnline() {
        InMemoryDatabase.setConnected(true);
    }

    /** Disconnects: ends this process's listeners, makes the disconnect writes, and ".info/connected" becomes false. */
    public static void goOffline() {
        InMemoryDatabase.goOffline();
    }

    /** The location at the relative path ("a" or "a/b"). */
    public Firebase child(String pathString) {
        List<String> childPath = new ArrayList<String>(path);
        childPath.addAll(InMemoryDatabase.segments(pathString));
        return new Firebase(scheme, host, childPath);
    }

    /** A new child location under a generated key; keys sort in the order they were made. */
    public Firebase push() {
        return child(InMemoryDatabase.nextPushKey());
    }

    /** The last key of the location, or null at the root. */
    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /** The parent location, or null at the root. */
    public Firebase getParent() {
        return path.isEmpty() ? null : new Firebase(scheme, host, path.subList(0, path.size() - 1));
    }

    /** The root location of the host. */
    public Firebase getRoot() {
        return new Firebase(scheme, host, Collections.<String>emptyList());
    }

    /** Writes the value (null removes): a String, Boolean, number, Map, List, or an object mapped with Jackson. */
    public void setValue(Object value) {
        setValue(value, null);
    }

    /** Writes the value and tells the listener when it is done. */
    public void setValue(Object value, CompletionListener listener) {
        InMemoryDatabase.write(this, Collections.singletonMap(Collections.<String>emptyList(), value), listener);
    }

    /** Writes each child of the map (keys may be relative paths), leaving the other children. */
    public void updateChildren(Map<String, Object> children) {
        Map<List<String>, Object> writes = new java.util.LinkedHashMap<List<String>, Object>();
        for (Map.Entry<String, Object> entry : children.entrySet()) {
            writes.put(InMemoryDatabase.segments(entry.getKey()), entry.getValue());
        }
        InMemoryDatabase.write(this, writes, null);
    }

    /** Removes the location. */
    public void removeValue() {
        setValue(null, null);
    }

    /** Writes to make when this client disconnects. */
    public OnDisconnect onDisconnect() {
        return new OnDisconnect(this);
    }

    /** Listens to the value at the location. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        InMemoryDatabase.addValueListener(this, listener);
        return listener;
    }

    /** Listens to the children of the location. */
    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        InMemoryDatabase.addChildListener(this, listener);
        return listener;
    }

    /** Stops a value listener of this location. */
    public void removeEventListener(ValueEventListener listener) {
        InMemoryDatabase.removeListener(this, listener);
    }

    /** Stops a child listener of this location. */
    public void removeEventListener(ChildEventListener listener) {
        InMemoryDatabase.removeListener(this, listener);
    }

    /** Authenticates with a custom token (a JWT whose "d" claims hold the uid). */
    public void authWithCustomToken(String token, AuthResultHandler handler) {
        InMemoryDatabase.authWithCustomToken(this, token, handler);
    }

    /** Forgets the authentication. */
    public void unauth() {
        InMemoryDatabase.unauth();
    }

    @Override
    public String toString() {
        StringBuilder url = new StringBuilder(scheme).append("://").append(host);
        for (String segment : path) {
            url.append('/').append(segment);
        }
        return url.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Firebase && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
