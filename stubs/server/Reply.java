package server;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the shop's web API: a reply. JSON replies use the envelope the app reads:
 * {"result": {"error", "code", "description"}, "response": ...}.
 */
final class Reply {

    final int status;
    final String contentType;
    final byte[] body;

    Reply(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
    }

    static Reply json(int status, Object value) {
        return new Reply(status, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    /** A successful call: error false, code 0, and the response. */
    static Reply ok(Object response) {
        return json(200, Json.obj("result", Json.obj("error", false, "code", 0, "description", ""), "response", response));
    }

    /** A refused call: the app reads result.error and shows result.description. */
    static Reply fail(int code, String description) {
        return failWithStatus(200, code, description);
    }

    static Reply failWithStatus(int status, int code, String description) {
        return json(status, Json.obj("result", Json.obj("error", true, "code", code, "description", description), "response", null));
    }
}
