package server;

import java.util.Map;

/** Stand-in for the shop's web API, sign-in area: v1/wsauth/*. */
final class AuthApi {

    private AuthApi() {
    }

    static void register(Router router, Store store) {
        router.post("/v1/wsauth/login", r -> login(r, store));
    }

    /** Body {"user_info": {"user", "pass"}, "keep_me_logged_in"}: checks the password and binds the customer to the session. */
    @SuppressWarnings("unchecked")
    static Reply login(Request r, Store store) {
        Object info = r.json().get("user_info");
        Map<String, Object> user = info instanceof Map ? (Map<String, Object>) info : null;
        String email = Store.str(user, "user");
        String pass = Store.str(user, "pass");
        if (email.isEmpty() || pass.isEmpty()) return Reply.fail(1, "Email and password are required");
        Map<String, Object> customer = Store.find(store.customers, "email", email);
        if (customer == null || !Store.str(customer, "password").equals(pass)) {
            return Reply.fail(2, "The email or the password is not correct");
        }
        Store.Session session = r.session();
        session.customer = customer;
        session.geozoneId = Store.str(customer, "geo_zone_id");
        return Reply.ok(loginData(store, session));
    }

    /** What the app stores after a log-in: tokens, geozone and the favourites count. */
    static Map<String, Object> loginData(Store store, Store.Session session) {
        Map<String, Object> c = session.customer;
        Map<String, Object> zone = store.zone(session.geozoneId);
        return Json.obj("token", session.id, "keep_logged_token", "keep-" + session.id,
                "geo_zone_id", session.geozoneId, "geo_zone_name", Store.str(zone, "geo_zone_name"),
                "country_id", Store.str(store.countryOfZone(session.geozoneId), "country_id"),
                "num_fav", 0, "completed", true,
                "customer_data", Json.obj("customer_email_address", Store.str(c, "email"),
                        "customer_firstname", Store.str(c, "firstname"), "customer_lastname", Store.str(c, "lastname"),
                        "customer_gender", Store.str(c, "gender")));
    }
}
