package server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the shop's chat services, seeded from data/chat.json:
 * the shop API's chat timetable (v1/wschat/chattimetable); the chat's token and session server
 * (chatserver.example:1338: createCustomerToken, then getToken at the token_provider_url and
 * openSession / resumeSession at the chat_server_url that the tokens name), which issues JWTs
 * (HS256 over the server's secret) and opens a session only while an agent is on ("-1"
 * otherwise); the agents' console (console), where an agent goes on or off, the service is taken
 * (chat or media server) down or up and the timetable is set; and the media server (media.example:1335: upload, a
 * multipart form with the file in "upload" under Basic auth, answered with the URL that serves it).
 */
final class ChatApi {

    private static Map<String, Object> config;
    /** Open chat sessions by id: the customer (uid) and the agent. */
    private static final Map<String, Map<String, Object>> sessions = new LinkedHashMap<>();
    /** Uploaded files by the path they are served at: {content type, bytes}. */
    private static final Map<String, Object[]> media = new LinkedHashMap<>();
    private static final SecureRandom random = new SecureRandom();

    private ChatApi() {
    }

    @SuppressWarnings("unchecked")
    static void register(Router router, Store store) {
        try {
            config = (Map<String, Object>) Json.parse(new String(Files.readAllBytes(
                    Paths.get(System.getProperty("stub.data", "stubs/server/data"), "chat.json")), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        router.get("/v1/wschat/chattimetable", r -> timetable());
        router.post("/createCustomerToken", ChatApi::customerToken);
        router.post(URI.create(Store.str(config, "token_provider_url")).getPath() + "getToken", ChatApi::firebaseToken);
        router.post(URI.create(Store.str(config, "chat_server_url")).getPath() + "openSession", r -> session(r, false));
        router.post(URI.create(Store.str(config, "chat_server_url")).getPath() + "resumeSession", r -> session(r, true));
        router.post("/console", ChatApi::console);
        router.post("/upload", ChatApi::upload);
        router.get(URI.create(Store.str(config, "media_url")).getPath(), ChatApi::serveMedia);
    }

    // ---- timetable

    /** {"active": whether the chat is open now by the timetable, "text": the hours when it is closed}. */
    @SuppressWarnings("unchecked")
    static Reply timetable() {
        Map<String, Object> week = (Map<String, Object>) config.get("timetable");
        ZonedDateTime now = ZonedDateTime.now(ZoneId.of(Store.str(config, "time_zone")));
        String hours = Store.str(week, day(now.getDayOfWeek()));
        boolean active = false;
        if (hours.matches("\\d\\d:\\d\\d-\\d\\d:\\d\\d")) {
            int minute = now.toLocalTime().toSecondOfDay() / 60;
            active = minute >= minutes(hours.substring(0, 5)) && minute < minutes(hours.substring(6));
        }
        StringBuilder summary = new StringBuilder();
        for (DayOfWeek d : DayOfWeek.values()) {
            String h = Store.str(week, day(d));
            if (!h.isEmpty()) summary.append(summary.length() > 0 ? ", " : "").append(day(d)).append(' ').append(h);
        }
        return Reply.ok(Json.obj("active", active,
                "text", active ? "" : String.format(Store.str(config, "closed_text"), summary)));
    }

    private static String day(DayOfWeek d) {
        return d.name().substring(0, 3).toLowerCase(Locale.ROOT);
    }

    private static int minutes(String hhmm) {
        return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3));
    }

    // ---- tokens and sessions

    /** Form {appid, userid, userdisplayname, role, lang}: the customer token, naming the token and chat servers. */
    static Reply customerToken(Request r) {
        if (!Store.flag(config, "running")) return down();
        Map<String, String> form = form(r);
        String uid = form.getOrDefault("userid", "");
        if (uid.isEmpty() || form.getOrDefault("appid", "").isEmpty()) return Reply.failWithStatus(400, 400, "appid and userid are required");
        return Reply.ok(jwt(Json.obj("uid", uid, "app_id", form.get("appid"),
                "display_name", form.getOrDefault("userdisplayname", ""), "role", form.getOrDefault("role", "user"),
                "lang", form.getOrDefault("lang", "es"),
                "token_provider_url", Store.str(config, "token_provider_url"),
                "chat_server_url", Store.str(config, "chat_server_url"))));
    }

    /** Form {customer_token}: the token for the chat's Firebase, naming its root and the app's path. */
    static Reply firebaseToken(Request r) {
        if (!Store.flag(config, "running")) return down();
        Map<String, Object> d = verify(form(r).get("customer_token"));
        if (d == null) return Reply.failWithStatus(401, 401, "Invalid customer token");
        return Reply.ok(jwt(Json.obj("uid", d.get("uid"), "app_id", d.get("app_id"),
                "display_name", d.get("display_name"), "role", d.get("role"),
                "fb_root_url", Store.str(config, "fb_root_url"), "fb_app_path", Store.str(config, "fb_app_path"))));
    }

    /**
     * Form {token[, currentsession]}: opens a session with an agent who is on, or resumes the given
     * one. Answers the session id, "-1" when no agent is on, "-2" for a bad token, "-4" for a
     * session that is not open.
     */
    static Reply session(Request r, boolean resume) {
        if (!Store.flag(config, "running")) return down();
        Map<String, String> form = form(r);
        Map<String, Object> d = verify(form.get("token"));
        if (d == null) return Reply.ok("-2");
        Map<String, Object> agent = null;
        for (Map<String, Object> a : Store.list(config.get("agents"))) {
            if ("online".equals(Store.str(a, "status"))) agent = a;
        }
        if (resume) {
            Map<String, Object> open = sessions.get(form.getOrDefault("currentsession", ""));
            if (open == null || !Store.str(open, "uid").equals(Store.str(d, "uid"))) return Reply.ok("-4");
            return Reply.ok(agent == null ? "-1" : Store.str(open, "session_id"));
        }
        if (agent == null) return Reply.ok("-1");
        String id = String.format("S%012x", random.nextLong() & 0xFFFFFFFFFFFFL);
        sessions.put(id, Json.obj("session_id", id, "uid", d.get("uid"), "app_id", d.get("app_id"),
                "agent_id", agent.get("agent_id"), "opened", System.currentTimeMillis()));
        return Reply.ok(id);
    }

    /** The agents' console. JSON {"agent_id", "status": "online"|"offline"}, {"running"}, {"media_running"}, {"timetable"}: sets them; answers the state. */
    static Reply console(Request r) {
        Map<String, Object> body = r.json();
        if (body.containsKey("agent_id")) {
            Map<String, Object> agent = Store.find(Store.list(config.get("agents")), "agent_id", r.field("agent_id"));
            if (agent == null) return Reply.fail(1, "Unknown agent " + r.field("agent_id"));
            if (!Arrays.asList("online", "offline").contains(r.field("status"))) return Reply.fail(1, "status is online or offline");
            agent.put("status", r.field("status"));
        }
        if (body.get("running") instanceof Boolean) config.put("running", body.get("running"));
        if (body.get("media_running") instanceof Boolean) config.put("media_running", body.get("media_running"));
        if (body.get("timetable") instanceof Map) config.put("timetable", body.get("timetable"));
        return Reply.ok(Json.obj("running", config.get("running"), "media_running", config.get("media_running"), "agents", config.get("agents"),
                "timetable", config.get("timetable"), "sessions", new ArrayList<>(sessions.values())));
    }

    private static Reply down() {
        return Reply.failWithStatus(503, 503, "The chat service is down");
    }

    private static Map<String, String> form(Request r) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : r.body == null ? new String[0] : r.body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            form.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    // ---- JWT (HS256)

    private static String jwt(Map<String, Object> claims) {
        long now = System.currentTimeMillis() / 1000;
        String header = b64(Json.write(Json.obj("alg", "HS256", "typ", "JWT")).getBytes(StandardCharsets.UTF_8));
        String payload = b64(Json.write(Json.obj("v", 0, "iat", now,
                "exp", now + (long) Store.num(config, "token_lifetime_seconds"), "d", claims)).getBytes(StandardCharsets.UTF_8));
        return header + "." + payload + "." + b64(sign(header + "." + payload));
    }

    /** The "d" claims of a token signed by this server and not expired, else null. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> verify(String token) {
        String[] parts = token == null ? new String[0] : token.split("\\.");
        if (parts.length != 3) return null;
        try {
            if (!MessageDigest.isEqual(sign(parts[0] + "." + parts[1]), Base64.getUrlDecoder().decode(parts[2]))) return null;
            Map<String, Object> claims = (Map<String, Object>) Json.parse(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            if (Store.num(claims, "exp") * 1000 < System.currentTimeMillis()) return null;
            return claims.get("d") instanceof Map ? (Map<String, Object>) claims.get("d") : null;
        } catch (RuntimeException bad) {
            return null;
        }
    }

    private static byte[] sign(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(Store.str(config, "secret").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.US_ASCII));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String b64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    // ---- media

    /** Multipart form with the file in "upload", Basic auth: stores it and answers the URL it is served at, as text. */
    @SuppressWarnings("unchecked")
    static Reply upload(Request r) {
        if (!Store.flag(config, "media_running")) return text(503, "The media server is down");
        String auth = r.header("Authorization");
        String[] user = auth.startsWith("Basic ")
                ? new String(Base64.getMimeDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2)
                : new String[0];
        Map<String, Object> users = (Map<String, Object>) config.get("media_users");
        if (user.length != 2 || !user[1].equals(Store.str(users, user[0]))) {
            r.replyHeaders.put("WWW-Authenticate", "Basic realm=\"media\"");
            return text(401, "Unauthorized");
        }
        String type = r.header("Content-Type");
        int b = type.indexOf("boundary=");
        if (b < 0) return text(400, "Expected a multipart form");
        Object[] part = part(r.raw, type.substring(b + 9).replace("\"", "").split(";")[0].trim(), "upload");
        if (part == null) return text(400, "No file in \"upload\"");
        String name = ((String) part[0]).replaceAll("[^A-Za-z0-9._-]+", "_");
        String path = URI.create(Store.str(config, "media_url")).getPath() + String.format("%08x", random.nextInt()) + "/"
                + URLEncoder.encode(name, StandardCharsets.UTF_8);
        media.put(path, new Object[] {part[1], part[2]});
        return text(200, Store.str(config, "media_url") + path.substring(URI.create(Store.str(config, "media_url")).getPath().length()));
    }

    static Reply serveMedia(Request r) {
        Object[] file = media.get(r.path);
        return file == null ? text(404, "Not found") : new Reply(200, (String) file[0], (byte[]) file[1]);
    }

    private static Reply text(int status, String body) {
        return new Reply(status, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    /** The named part of a multipart body: {file name, content type, bytes}, or null. */
    private static Object[] part(byte[] body, String boundary, String field) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        List<Integer> starts = new ArrayList<>();
        for (int i = indexOf(body, delimiter, 0); i >= 0; i = indexOf(body, delimiter, i + delimiter.length)) starts.add(i);
        for (int k = 0; k + 1 < starts.size(); k++) {
            int from = starts.get(k) + delimiter.length + 2;
            int to = starts.get(k + 1) - 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), from);
            if (headersEnd < 0 || headersEnd > to) continue;
            String headers = new String(body, from, headersEnd - from, StandardCharsets.UTF_8);
            if (!headers.contains("name=\"" + field + "\"")) continue;
            String fileName = headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
            if (fileName.equals(headers)) fileName = field;
            String type = headers.replaceAll("(?is).*content-type:\\s*([^\\r\\n]+).*", "$1");
            if (type.equals(headers)) type = "application/octet-stream";
            return new Object[] {fileName, type.trim(), Arrays.copyOfRange(body, headersEnd + 4, to)};
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }
}
