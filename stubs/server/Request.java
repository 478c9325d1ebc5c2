package server;

import com.sun.net.httpserver.Headers;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the shop's web API: one request as the handlers see it (host already dropped),
 * with its query, its JSON body and the session named by the "Symerix" header.
 */
final class Request {

    /** The session header the app stores from replies and sends back. */
    static final String SESSION_HEADER = "Symerix";

    final String method;
    final String path;
    final Map<String, String> query = new LinkedHashMap<>();
    final Headers headers;
    final String body;
    /** The body as received (a multipart upload is not text). */
    byte[] raw = new byte[0];
    final Store store;
    /** Headers the reply must carry (a new session id). */
    final Map<String, String> replyHeaders = new LinkedHashMap<>();
    private Map<String, Object> json;

    Request(String method, String path, String rawQuery, Headers headers, String body, Store store) {
        this.method = method;
        this.path = path;
        this.headers = headers;
        this.body = body;
        this.store = store;
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(decode(k), decode(v));
            }
        }
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** The body read as a JSON object; an empty or non-object body reads as empty. */
    @SuppressWarnings("unchecked")
    Map<String, Object> json() {
        if (json == null) {
            Object parsed = null;
            try {
                parsed = body == null || body.trim().isEmpty() ? null : Json.parse(body);
            } catch (RuntimeException badJson) {
                // left empty: the handler answers that a field is missing
            }
            json = parsed instanceof Map ? (Map<String, Object>) parsed : Collections.<String, Object>emptyMap();
        }
        return json;
    }

    /** A JSON body field as text, "" when it is absent or null. */
    String field(String name) {
        Object v = json().get(name);
        return v == null ? "" : String.valueOf(v);
    }

    String header(String name) {
        String v = headers.getFirst(name);
        return v == null ? "" : v;
    }

    /** The caller's session; a caller without a known one gets a new session, named in the reply. */
    Store.Session session() {
        Store.Session s = store.sessions.get(header(SESSION_HEADER));
        if (s == null) {
            s = store.newSession();
            replyHeaders.put(SESSION_HEADER, s.id);
        }
        // The app sends its stored geozone on every request; a session without one takes it.
        if (s.geozoneId == null && store.zone(header("GeoZone-Id")) != null) s.geozoneId = header("GeoZone-Id");
        return s;
    }
}
