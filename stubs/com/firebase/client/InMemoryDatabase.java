// Part of the Firebase stand-in (com.firebase.client): the in-process database behind Firebase
// references. One tree per URL host; nodes are sorted maps, leaves are String, Boolean, Long or
// Double. Writes change the tree at once; listener events are posted to the main thread in order
// (child events, then value events, then the completion listener).
package com.firebase.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.firebase.security.token.JWTParser;

import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class InMemoryDatabase {

    static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

    private static final String INFO = ".info";
    private static final String CONNECTED = "connected";

    /** Keys that are 32-bit integers come first, by number; the others follow, by text. */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer ia = asIndex(a);
            Integer ib = asIndex(b);
            if (ia != null && ib != null) {
                return ia.compareTo(ib);
            }
            if (ia != null) {
                return -1;
            }
            if (ib != null) {
                return 1;
            }
            return a.compareTo(b);
        }
    };

    private static final Object LOCK = new Object();
    private static final Map<String, TreeMap<String, Object>> trees = new HashMap<String, TreeMap<String, Object>>();
    /**
     * No code in this class ever calls onCancelled, unlike Firebase, which cancels a listener when
     * the security rules deny its read.
     */
    private static final List<Registration> registrations = new ArrayList<Registration>();
    private static final List<Object[]> disconnectWrites = new ArrayList<Object[]>();
    private static boolean connected;
    private static AuthData authData;
    private static Context context;

    private InMemoryDatabase() {
    }

    private static final class Registration {
        final Firebase ref;
        final ValueEventListener valueListener;
        final ChildEventListener childListener;

        Registration(Firebase ref, ValueEventListener valueListener, ChildEventListener childListener) {
            this.ref = ref;
            this.valueListener = valueListener;
            this.childListener = childListener;
        }
    }

    // ---- paths -------------------------------------------------------------------------------

    static List<String> segments(String pathString) {
        List<String> segments = new ArrayList<String>();
        if (pathString != null) {
            for (String segment : pathString.split("/")) {
                if (!segment.isEmpty()) {
                    segments.add(segment);
                }
            }
        }
        return segments;
    }

    private static boolean isPrefix(List<String> prefix, List<String> path) {
        return prefix.size() <= path.size() && path.subList(0, prefix.size()).equals(prefix);
    }

    private static Integer asIndex(String key) {
        if (key.isEmpty() || key.length() > 10) {
            return null;
        }
        for (int i = 0; i < key.length(); i++) {
            char c = key.charAt(i);
            if (c < '0' || c > '9' || (i == 0 && c == '0' && key.length() > 1)) {
                return null;
            }
        }
        long n = Long.parseLong(key);
        return n <= Integer.MAX_VALUE ? Integer.valueOf((int) n) : null;
    }

    // ---- the tree ----------------------------------------------------------------------------

    private static TreeMap<String, Object> tree(String host) {
        TreeMap<String, Object> root = trees.get(host);
        if (root == null) {
            root = new TreeMap<String, Object>(KEY_ORDER);
            TreeMap<String, Object> info = new TreeMap<String, Object>(KEY_ORDER);
            info.put(CONNECTED, connected);
            root.put(INFO, info);
            trees.put(host, root);
        }
        return root;
    }

    /** A copy of the value at the location (".info" is left out of the root). */
    private static Object read(Firebase ref) {
        Object node = tree(ref.host);
        for (String key : ref.path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        Object copy = copy(node);
        if (ref.path.isEmpty() && copy instanceof Map) {
            ((Map<?, ?>) copy).remove(INFO);
            if (((Map<?, ?>) copy).isEmpty()) {
                return null;
            }
        }
        return copy;
    }

    @SuppressWarnings("unchecked")
    private static void put(String host, List<String> path, Object value) {
        TreeMap<String, Object> root = tree(host);
        if (path.isEmpty()) {
            Object info = root.get(INFO);
            root.clear();
            root.put(INFO, info);
            if (value instanceof Map) {
                root.putAll((Map<String, Object>) value);
            }
            return;
        }
        List<TreeMap<String, Object>> parents = new ArrayList<TreeMap<String, Object>>();
        TreeMap<String, Object> node = root;
        for (int i = 0; i < path.size() - 1; i++) {
            parents.add(node);
            Object next = node.get(path.get(i));
            if (!(next instanceof TreeMap)) {
                if (value == null) {
                    return;
                }
                next = new TreeMap<String, Object>(KEY_ORDER);
                node.put(path.get(i), next);
            }
            node = (TreeMap<String, Object>) next;
        }
        String last = path.get(path.size() - 1);
        if (value == null) {
            node.remove(last);
            // Empty parents disappear, as Firebase keeps no empty objects.
            for (int i = parents.size() - 1; i >= 0 && node.isEmpty(); i--) {
                parents.get(i).remove(path.get(i));
                node = parents.get(i);
            }
        } else {
            node.put(last, value);
        }
    }

    /** The value as the tree keeps it: sorted maps and plain leaves; null for nothing. */
    static Object normalise(Object value) {
        if (value == null) {
            return null;
        }
        if (isServerTimestamp(value)) {
            // The device clock stands in for the server's time here; real Firebase fills in the
            // timestamp when the write reaches the server.
            return System.currentTimeMillis();
        }
        if (value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Character || value instanceof Enum) {
            return value.toString();
        }
        if (value instanceof Number) {
            if (value instanceof Double || value instanceof Float || value instanceof java.math.BigDecimal) {
                return ((Number) value).doubleValue();
            }
            return ((Number) value).longValue();
        }
        if (value instanceof Map) {
            TreeMap<String, Object> node = new TreeMap<String, Object>(KEY_ORDER);
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = normalise(entry.getValue());
                if (child != null) {
                    node.put(String.valueOf(entry.getKey()), child);
                }
            }
            return node.isEmpty() ? null : node;
        }
        if (value instanceof Collection) {
            return normalise(indexed(((Collection<?>) value).toArray()));
        }
        if (value instanceof Object[]) {
            return normalise(indexed((Object[]) value));
        }
        return normalise(MAPPER.convertValue(value, Map.class));
    }

    private static Map<String, Object> indexed(Object[] items) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < items.length; i++) {
            map.put(String.valueOf(i), items[i]);
        }
        return map;
    }

    private static boolean isServerTimestamp(Object value) {
        return value instanceof Map && ((Map<?, ?>) value).size() == 1
                && "timestamp".equals(((Map<?, ?>) value).get(".sv"));
    }

    @SuppressWarnings("unchecked")
    private static Object copy(Object value) {
        if (value instanceof TreeMap) {
            TreeMap<String, Object> copy = new TreeMap<String, Object>(KEY_ORDER);
            for (Map.Entry<String, Object> entry : ((TreeMap<String, Object>) value).entrySet()) {
                copy.put(entry.getKey(), copy(entry.getValue()));
            }
            return copy;
        }
        return value;
    }

    /** The value as the app reads it: Map<String, Object>, or a List when the keys are array indices. */
    @SuppressWarnings("unchecked")
    static Object export(Object value) {
        if (!(value instanceof TreeMap)) {
            return value;
        }
        TreeMap<String, Object> node = (TreeMap<String, Object>) value;
        int max = -1;
        boolean indices = true;
        for (String key : node.keySet()) {
            Integer index = asIndex(key);
            if (index == null) {
                indices = false;
                break;
            }
            max = Math.max(max, index);
        }
        if (indices && max < 2 * node.size()) {
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i <= max; i++) {
                list.add(export(node.get(String.valueOf(i))));
            }
            return list;
        }
        Map<String, Object> map = new HashMap<String, Object>();
        for (Map.Entry<String, Object> entry : node.entrySet()) {
            map.put(entry.getKey(), export(entry.getValue()));
        }
        return map;
    }

    // ---- writes and events -------------------------------------------------------------------

    /** Makes the writes (paths relative to the reference) as one change and posts the events. */
    static void write(Firebase ref, Map<List<String>, Object> writes, final Firebase.CompletionListener listener) {
        List<Runnable> events = new ArrayList<Runnable>();
        synchronized (LOCK) {
            Map<List<String>, Object> absolute = new java.util.LinkedHashMap<List<String>, Object>();
            for (Map.Entry<List<String>, Object> entry : writes.entrySet()) {
                List<String> path = new ArrayList<String>(ref.path);
                path.addAll(entry.getKey());
                absolute.put(path, normalise(entry.getValue()));
            }
            List<Registration> affected = new ArrayList<Registration>();
            List<Object> before = new ArrayList<Object>();
            for (Registration registration : registrations) {
                if (!registration.ref.host.equals(ref.host)) {
                    continue;
                }
                for (List<String> path : absolute.keySet()) {
                    if (isPrefix(registration.ref.path, path) || isPrefix(path, registration.ref.path)) {
                        affected.add(registration);
                        before.add(read(registration.ref));
                        break;
                    }
                }
            }
            for (Map.Entry<List<String>, Object> entry : absolute.entrySet()) {
                put(ref.host, entry.getKey(), entry.getValue());
            }
            List<Runnable> valueEvents = new ArrayList<Runnable>();
            for (int i = 0; i < affected.size(); i++) {
                Registration registration = affected.get(i);
                Object after = read(registration.ref);
                if (registration.childListener != null) {
                    childEvents(registration, before.get(i), after, events);
                } else if (!equal(before.get(i), after)) {
                    valueEvents.add(valueEvent(registration, after));
                }
            }
            events.addAll(valueEvents);
        }
        if (listener != null) {
            final Firebase done = ref;
            events.add(new Runnable() {
                @Override
                public void run() {
                    // Completion always reports success, with a null error, in this stub; real
                    // Firebase passes an error when the server rejects the write, for example
                    // under its security rules.
                    listener.onComplete(null, done);
                }
            });
        }
        post(events);
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @SuppressWarnings("unchecked")
    private static void childEvents(final Registration registration, Object before, Object after, List<Runnable> events) {
        final TreeMap<String, Object> old = before instanceof TreeMap
                ? (TreeMap<String, Object>) before : new TreeMap<String, Object>(KEY_ORDER);
        final TreeMap<String, Object> now = after instanceof TreeMap
                ? (TreeMap<String, Object>) after : new TreeMap<String, Object>(KEY_ORDER);
        for (final Map.Entry<String, Object> entry : old.entrySet()) {
            if (!now.containsKey(entry.getKey())) {
                events.add(new Runnable() {
                    @Override
                    public void run() {
                        registration.childListener.onChildRemoved(
                                new DataSnapshot(registration.ref.child(entry.getKey()), entry.getValue()));
                    }
                });
            }
        }
        for (final Map.Entry<String, Object> entry : now.entrySet()) {
            final String previous = now.lowerKey(entry.getKey());
            if (!old.containsKey(entry.getKey())) {
                events.add(new Runnable() {
                    @Override
                    public void run() {
                        registration.childListener.onChildAdded(
                                new DataSnapshot(registration.ref.child(entry.getKey()), entry.getValue()), previous);
                    }
                });
            } else if (!equal(old.get(entry.getKey()), entry.getValue())) {
                events.add(new Runnable() {
                    @Override
                    public void run() {
                        registration.childListener.onChildChanged(
                                new DataSnapshot(registration.ref.child(entry.getKey()), entry.getValue()), previous);
                    }
                });
            }
        }
    }

    private static Runnable valueEvent(final Registration registration, final Object value) {
        return new Runnable() {
            @Override
            public void run() {
                registration.valueListener.onDataChange(new DataSnapshot(registration.ref, value));
            }
        };
    }

    static void addValueListener(Firebase ref, ValueEventListener listener) {
        List<Runnable> events = new ArrayList<Runnable>();
        synchronized (LOCK) {
            Registration registration = new Registration(ref, listener, null);
            registrations.add(registration);
            events.add(valueEvent(registration, read(ref)));
        }
        post(events);
    }

    static void addChildListener(Firebase ref, ChildEventListener listener) {
        List<Runnable> events = new ArrayList<Runnable>();
        synchronized (LOCK) {
            Registration registration = new Registration(ref, null, listener);
            registrations.add(registration);
            childEvents(registration, null, read(ref), events);
        }
        post(events);
    }

    static void removeListener(Firebase ref, Object listener) {
        synchronized (LOCK) {
            for (java.util.Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
                Registration registration = it.next();
                if (registration.ref.equals(ref)
                        && (registration.valueListener == listener || registration.childListener == listener)) {
                    it.remove();
                }
            }
        }
    }

    private static void post(List<Runnable> events) {
        Looper mainLooper = Looper.getMainLooper();
        Handler handler = mainLooper != null ? new Handler(mainLooper) : null;
        for (Runnable event : events) {
            if (handler != null) {
                handler.post(event);
            } else {
                event.run();
            }
        }
    }

    // ---- push keys ---------------------------------------------------------------------------

    private static final String KEY_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom random = new SecureRandom();
    private static long lastKeyTime = -1;
    private static final int[] keyTail = new int[12];

    /** 8 characters of time and 12 of randomness, in an alphabet that sorts as ASCII, so keys sort in the order they were made. */
    static String nextPushKey() {
        synchronized (LOCK) {
            long now = System.currentTimeMillis();
            if (now > lastKeyTime) {
                lastKeyTime = now;
                for (int i = 0; i < keyTail.length; i++) {
                    keyTail[i] = random.nextInt(64);
                }
            } else {
                // Same (or an earlier) millisecond: count up the tail so the key still sorts last.
                int i = keyTail.length - 1;
                while (i >= 0 && keyTail[i] == 63) {
                    keyTail[i] = 0;
                    i--;
                }
                if (i >= 0) {
                    keyTail[i]++;
                } else {
                    lastKeyTime++;
                }
            }
            char[] key = new char[20];
            long time = lastKeyTime;
            for (int i = 7; i >= 0; i--) {
                key[i] = KEY_CHARS.charAt((int) (time % 64));
                time /= 64;
            }
            for (int i = 0; i < keyTail.length; i++) {
                key[8 + i] = KEY_CHARS.charAt(keyTail[i]);
            }
            return new String(key);
        }
    }

    // ---- connection, disconnect writes, auth ------------------------------------------------

    static void setContext(Context appContext) {
        synchronized (LOCK) {
            context = appContext;
        }
    }

    static void setConnected(boolean isConnected) {
        List<String> hosts;
        synchronized (LOCK) {
            if (connected == isConnected) {
                return;
            }
            connected = isConnected;
            hosts = new ArrayList<String>(trees.keySet());
        }
        for (String host : hosts) {
            Firebase info = new Firebase("https", host, java.util.Arrays.asList(INFO));
            write(info, java.util.Collections.singletonMap(java.util.Arrays.asList(CONNECTED), (Object) isConnected), null);
        }
    }

    static void onDisconnect(Firebase ref, Object value) {
        synchronized (LOCK) {
            disconnectWrites.add(new Object[] {ref, value});
        }
    }

    /**
     * Going offline here also drops every listener, unlike Firebase, which keeps listeners
     * attached while offline.
     */
    static void goOffline() {
        List<Object[]> pending;
        synchronized (LOCK) {
            // The listeners belong to the client that goes away.
            registrations.clear();
            pending = new ArrayList<Object[]>(disconnectWrites);
            disconnectWrites.clear();
        }
        // Disconnect writes are made only here, on goOffline, as ordinary local writes; real
        // Firebase has the server make them whenever the client's connection drops.
        for (Object[] write : pending) {
            ((Firebase) write[0]).setValue(write[1]);
        }
        setConnected(false);
    }

    static void authWithCustomToken(final Firebase ref, String token, final Firebase.AuthResultHandler handler) {
        // Only the payload is read, and expiry is measured against the device clock; in Firebase
        // the server verifies the token, signature included.
        JSONObject claims = JWTParser.decode(token);
        final FirebaseError error;
        final AuthData data;
        if (claims == null) {
            error = new FirebaseError(FirebaseError.INVALID_TOKEN, "Invalid token");
            data = null;
        } else if (claims.has("exp") && claims.optLong("exp") * 1000L < System.currentTimeMillis()) {
            error = new FirebaseError(FirebaseError.EXPIRED_TOKEN, "Expired token");
            data = null;
        } else {
            JSONObject d = claims.optJSONObject("d");
            Map<String, Object> auth = new HashMap<String, Object>();
            if (d != null) {
                Iterator<String> keys = d.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    auth.put(key, d.opt(key));
                }
            }
            error = null;
            data = new AuthData(token, d != null ? d.optString("uid", null) : null, auth);
        }
        synchronized (LOCK) {
            if (data != null) {
                authData = data;
            }
        }
        if (data != null) {
            // Here .info/connected turns true only after a successful custom-token sign-in; real
            // Firebase reports it as soon as the connection is up, signed in or not.
            setConnected(true);
        }
        List<Runnable> events = new ArrayList<Runnable>();
        events.add(new Runnable() {
            @Override
            public void run() {
                if (data != null) {
                    handler.onAuthenticated(data);
                } else {
                    handler.onAuthenticationError(error);
                }
            }
        });
        post(events);
    }

    static void unauth() {
        synchronized (LOCK) {
            authData = null;
        }
    }
}
