package server;

/** Stand-in for the shop's web API, push area: v1/wspush/*. */
final class PushApi {

    private PushApi() {
    }

    static void register(Router router, Store store) {
        router.post("/v1/wspush/register", r -> register(r, store));
    }

    /**
     * Body {"push_token", "device_uuid", "status"}: stores the device's token and status, and the
     * logged-in customer (the app registers again after each log-in), "" for a guest.
     */
    static Reply register(Request r, Store store) {
        String token = r.field("push_token");
        String device = r.field("device_uuid");
        if (token.isEmpty()) return Reply.fail(1, "push_token is required");
        if (device.isEmpty()) return Reply.fail(1, "device_uuid is required");
        String status = r.field("status").isEmpty() ? "active" : r.field("status");
        boolean known = store.pushDevices.containsKey(device);
        Store.Session session = r.session();
        String customer = session.customer == null ? "" : Store.str(session.customer, "id");
        store.pushDevices.put(device, Json.obj("push_token", token, "status", status, "session", session.id,
                "customer_id", customer));
        return Reply.ok(Json.obj("device_uuid", device, "status", status, "new_device", !known));
    }
}
