package server;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the shop's web API: routes by method and path only, so every host the app names
 * reaches the same handlers. A path ending in "/" is a prefix route. Each API area registers its
 * own routes (see the *Api classes).
 */
final class Router {

    interface Handler {
        Reply handle(Request request);
    }

    private final Map<String, Handler> exact = new LinkedHashMap<>();
    private final Map<String, Handler> prefixes = new LinkedHashMap<>();

    Router get(String path, Handler h) {
        return add("GET", path, h);
    }

    Router post(String path, Handler h) {
        return add("POST", path, h);
    }

    Router put(String path, Handler h) {
        return add("PUT", path, h);
    }

    Router delete(String path, Handler h) {
        return add("DELETE", path, h);
    }

    private Router add(String method, String path, Handler h) {
        (path.endsWith("/") ? prefixes : exact).put(method + " " + path, h);
        return this;
    }

    Reply dispatch(Request r) {
        // Trailing slashes are not significant for the app's endpoints.
        String path = r.path.length() > 1 && r.path.endsWith("/") ? r.path.substring(0, r.path.length() - 1) : r.path;
        Handler h = exact.get(r.method + " " + path);
        if (h == null) {
            for (Map.Entry<String, Handler> e : prefixes.entrySet()) {
                if ((r.method + " " + r.path).startsWith(e.getKey())) {
                    h = e.getValue();
                    break;
                }
            }
        }
        if (h != null) return h.handle(r);
        boolean otherMethod = exact.containsKey("GET " + path) || exact.containsKey("POST " + path)
                || exact.containsKey("PUT " + path) || exact.containsKey("DELETE " + path);
        return otherMethod
                ? Reply.failWithStatus(405, 405, "Method " + r.method + " not allowed on " + path)
                : Reply.failWithStatus(404, 404, "Unknown path " + r.path);
    }
}
