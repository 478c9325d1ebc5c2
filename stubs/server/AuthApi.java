package server;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the shop's web API, sign-in area: v1/wsauth/* and v1/wssociallogin/*. The social
 * log-ins look the provider's token up in a stand-in list of the providers' users
 * (data/social.json) instead of asking Facebook, Google or Twitter.
 */
final class AuthApi {

    private AuthApi() {
    }

    static void register(Router router, Store store) {
        router.post("/v1/wsauth/login", r -> login(r, store));
        router.post("/v1/wsauth/resetPassword", r -> resetPassword(r, store));
        router.post("/v1/wsauth/register", r -> register(r, store));
        List<Map<String, Object>> socialUsers = NewsApi.data("social.json");
        for (String provider : new String[]{"fb", "google", "twitter"}) {
            router.post("/v1/wssociallogin/" + provider, r -> socialLogin(r, store, socialUsers, provider));
        }
    }

    /** Body {"email"}: a known customer is sent a reset link (counted on the customer); an unknown email is refused. */
    static Reply resetPassword(Request r, Store store) {
        String email = r.field("email").trim();
        Map<String, Object> customer = Store.find(store.customers, "email", email);
        if (customer == null) return Reply.fail(3, "There is no customer with the email " + email);
        customer.put("password_resets", (long) Store.num(customer, "password_resets") + 1);
        return Reply.ok(Json.obj("email", email));
    }

    /**
     * Body {"customer_info": {"firstname", "lastname", "email", "pass", "gender"}, "keep_me_logged_in"}:
     * creates the customer (an email already registered is refused) and logs it in.
     */
    @SuppressWarnings("unchecked")
    static Reply register(Request r, Store store) {
        Object info = r.json().get("customer_info");
        Map<String, Object> in = info instanceof Map ? (Map<String, Object>) info : null;
        for (String k : new String[]{"firstname", "lastname", "email", "pass", "gender"}) {
            if (Store.str(in, k).trim().isEmpty()) return Reply.fail(1, "The field " + k + " is required");
        }
        if (Store.find(store.customers, "email", Store.str(in, "email").trim()) != null) {
            return Reply.fail(4, "The email " + Store.str(in, "email").trim() + " is already registered");
        }
        Map<String, Object> customer = newCustomer(r, store, Store.str(in, "email").trim(), Store.str(in, "firstname"),
                Store.str(in, "lastname"), Store.str(in, "gender"));
        customer.put("password", Store.str(in, "pass"));
        return Reply.ok(bind(r, store, customer));
    }

    /**
     * Body {"token"} (Twitter: {"token": {"oauth_token", "oauth_token_secret", "user_id", "screen_name"}}):
     * the provider's user whose token it is. A user whose email is a customer's logs that customer in
     * (a returning customer: "num_fav" present). An unknown user whose profile has everything the shop
     * needs becomes a new customer, logged in ("completed" without "num_fav"). An unknown user without
     * an email is not "completed": the reply carries what is known, to finish the registration with.
     */
    @SuppressWarnings("unchecked")
    static Reply socialLogin(Request r, Store store, List<Map<String, Object>> users, String provider) {
        Object token = r.json().get("token");
        Map<String, Object> twitter = token instanceof Map ? (Map<String, Object>) token : null;
        Map<String, Object> user = null;
        for (Map<String, Object> u : users) {
            if (!provider.equals(Store.str(u, "provider"))) continue;
            boolean match = twitter == null
                    ? Store.str(u, "token").equals(String.valueOf(token))
                    : Store.str(u, "token").equals(Store.str(twitter, "oauth_token"))
                    && Store.str(u, "secret").equals(Store.str(twitter, "oauth_token_secret"));
            if (match) user = u;
        }
        if (user == null) return Reply.fail(5, "The " + provider + " sign-in could not be verified");
        String email = Store.str(user, "email");
        Map<String, Object> customer = Store.find(store.customers, "email", email);
        if (customer != null && !email.isEmpty()) return Reply.ok(bind(r, store, customer));
        if (email.isEmpty() || Store.str(user, "gender").isEmpty()) {
            return Reply.ok(Json.obj("completed", false,
                    "msg", "Complete your details to finish signing up with " + provider,
                    "customer_data", Json.obj("customer_email_address", email,
                            "customer_firstname", Store.str(user, "firstname"), "customer_lastname", Store.str(user, "lastname"),
                            "customer_gender", Store.str(user, "gender"))));
        }
        customer = newCustomer(r, store, email, Store.str(user, "firstname"), Store.str(user, "lastname"), Store.str(user, "gender"));
        Map<String, Object> data = bind(r, store, customer);
        data.remove("num_fav");
        return Reply.ok(data);
    }

    /** A new customer in the session's geozone (the default one for a session without). */
    static Map<String, Object> newCustomer(Request r, Store store, String email, String first, String last, String gender) {
        long max = 1000;
        for (Map<String, Object> c : store.customers) {
            try {
                max = Math.max(max, Long.parseLong(Store.str(c, "id")));
            } catch (NumberFormatException ignored) {
            }
        }
        String zone = r.session().geozoneId != null ? r.session().geozoneId : Store.str(GeozoneApi.defaultZone(store), "geo_zone_id");
        Map<String, Object> customer = Json.obj("id", String.valueOf(max + 1), "email", email, "password", "",
                "firstname", first, "lastname", last, "gender", gender, "telephone", "", "dob", "",
                "geo_zone_id", zone, "active", true);
        store.customers.add(customer);
        return customer;
    }

    /** Binds the customer to the caller's session, whose guest cart lines join the customer's: the log-in reply. */
    static Map<String, Object> bind(Request r, Store store, Map<String, Object> customer) {
        Store.Session session = r.session();
        CartApi.moveGuestCart(session, customer);
        session.customer = customer;
        session.geozoneId = Store.str(customer, "geo_zone_id");
        return loginData(store, session);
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
        return Reply.ok(bind(r, store, customer));
    }

    /** What the app stores after a log-in: tokens, geozone and the favourites count. */
    static Map<String, Object> loginData(Store store, Store.Session session) {
        Map<String, Object> c = session.customer;
        Map<String, Object> zone = store.zone(session.geozoneId);
        return Json.obj("token", session.id, "keep_logged_token", "keep-" + session.id,
                "geo_zone_id", session.geozoneId, "geo_zone_name", Store.str(zone, "geo_zone_name"),
                "country_id", Store.str(store.countryOfZone(session.geozoneId), "country_id"),
                "num_fav", c.get("favourites") instanceof List ? ((List<?>) c.get("favourites")).size() : 0, "completed", true,
                "customer_data", Json.obj("customer_email_address", Store.str(c, "email"),
                        "customer_firstname", Store.str(c, "firstname"), "customer_lastname", Store.str(c, "lastname"),
                        "customer_gender", Store.str(c, "gender")));
    }
}
