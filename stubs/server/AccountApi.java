/*
 * Serves the account routes from in-memory maps. register must run first: it reads account.json
 * once, from the directory in the stub.data system property or stubs/server/data, copies each
 * listed customer's seeds into that customer's map without replacing keys already set, and fills
 * the static programme that the referral replies read. Every route goes through withCustomer,
 * which answers code 10 for a session without a customer. All changes are written into the
 * customer maps and the session, so they last only as long as the process.
 */
package server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static server.Store.flag;
import static server.Store.list;
import static server.Store.num;
import static server.Store.str;

/**
 * Stand-in for the shop's web API, customer account area: v1/wscustomer/data, addresses,
 * invoiceaddresses, countrydata, giftpoints, vipcard, referrals and the referral actions. Everything
 * is kept in the session customer's map: "addresses" and "invoice_addresses" in the shape the app's
 * Address.fromJson reads, and "gift_points", "vipcard" and "referrals", seeded per customer from
 * data/account.json, which also holds each country's address fields and the referral programme.
 */
final class AccountApi {

    /** The most addresses (of each kind) a customer keeps. */
    static final int MAX_ADDRESSES = 3;
    /** The referral programme's discount and video, the same for every customer (data/account.json). */
    static Map<String, Object> programme;

    private AccountApi() {
    }

    @SuppressWarnings("unchecked")
    static void register(Router router, Store store) {
        Map<String, Object> data;
        try {
            data = (Map<String, Object>) Json.parse(new String(Files.readAllBytes(
                    Paths.get(System.getProperty("stub.data", "stubs/server/data"), "account.json")), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Map<String, Object> formats = (Map<String, Object>) data.get("address_formats");
        programme = (Map<String, Object>) data.get("referral_programme");
        // Each customer's seeds go into its own map.
        for (Map.Entry<String, Object> e : ((Map<String, Object>) data.get("customers")).entrySet()) {
            Map<String, Object> customer = Store.find(store.customers, "id", e.getKey());
            if (customer == null) continue;
            for (Map.Entry<String, Object> seed : ((Map<String, Object>) e.getValue()).entrySet()) {
                customer.putIfAbsent(seed.getKey(), seed.getValue());
            }
        }
        router.get("/v1/wscustomer/data", r -> withCustomer(r, c -> personalData(c)));
        router.put("/v1/wscustomer/data", r -> withCustomer(r, c -> savePersonalData(r, c)));
        for (String kind : new String[]{"addresses", "invoiceaddresses"}) {
            final String key = kind.equals("addresses") ? "addresses" : "invoice_addresses";
            router.get("/v1/wscustomer/" + kind, r -> withCustomer(r, c -> Reply.ok(Json.obj("address_books", books(c, key)))));
            router.post("/v1/wscustomer/" + kind, r -> withCustomer(r, c -> saveAddress(r, store, formats, c, key, false)));
            router.put("/v1/wscustomer/" + kind, r -> withCustomer(r, c -> saveAddress(r, store, formats, c, key, true)));
            router.delete("/v1/wscustomer/" + kind + "/", r -> withCustomer(r, c -> deleteAddress(r, c, key)));
        }
        router.get("/v1/wscustomer/countrydata", r -> withCustomer(r, c -> countryData(r, store, formats)));
        router.get("/v1/wscustomer/giftpoints", r -> withCustomer(r, c -> giftPoints(c)));
        router.get("/v1/wscustomer/vipcard", r -> withCustomer(r, c -> vipCard(c)));
        router.get("/v1/wscustomer/referrals", r -> withCustomer(r, c -> referrals(store, c)));
        router.post("/v1/wscustomer/newreferral", r -> withCustomer(r, c -> newReferral(r, store, c)));
        router.post("/v1/wscustomer/newpreferral", r -> withCustomer(r, c -> newPreferral(r, c)));
        router.post("/v1/wscustomer/acceptpreferral", r -> withCustomer(r, c -> acceptPreferral(r, c)));
        router.post("/v1/wscustomer/cancelpreferral", r -> withCustomer(r, c -> cancelPreferral(r, c)));
        router.post("/v1/wscustomer/unbindpreferral", r -> withCustomer(r, c -> unbindPreferral(r, c)));
    }

    interface CustomerHandler {
        Reply handle(Map<String, Object> customer);
    }

    /** Account calls need a logged-in session. */
    static Reply withCustomer(Request r, CustomerHandler h) {
        Map<String, Object> c = r.session().customer;
        return c == null ? Reply.fail(10, "You must be logged in") : h.handle(c);
    }

    // ---- personal data

    static Reply personalData(Map<String, Object> c) {
        String dob = str(c, "dob");
        // Stored as yyyy-MM-dd, shown as dd/MM/yyyy.
        if (dob.matches("\\d{4}-\\d{2}-\\d{2}")) dob = dob.substring(8) + "/" + dob.substring(5, 7) + "/" + dob.substring(0, 4);
        return Reply.ok(Json.obj("firstname", str(c, "firstname"), "lastname", str(c, "lastname"),
                "telephone", str(c, "telephone"), "dob", dob, "email", str(c, "email")));
    }

    /** Body {"firstname", "lastname", "telephone"[, "dob_day", "dob_month", "dob_year"]}: names are required. */
    static Reply savePersonalData(Request r, Map<String, Object> c) {
        if (r.field("firstname").trim().isEmpty() || r.field("lastname").trim().isEmpty()) {
            return Reply.fail(1, "First name and last name are required");
        }
        c.put("firstname", r.field("firstname").trim());
        c.put("lastname", r.field("lastname").trim());
        c.put("telephone", r.field("telephone").trim());
        if (!r.field("dob_day").isEmpty()) {
            c.put("dob", String.format(Locale.ROOT, "%04d-%02d-%02d", (long) Double.parseDouble(r.field("dob_year")),
                    (long) Double.parseDouble(r.field("dob_month")), (long) Double.parseDouble(r.field("dob_day"))));
        }
        return personalData(c);
    }

    // ---- addresses

    static List<Map<String, Object>> books(Map<String, Object> c, String key) {
        if (!(c.get(key) instanceof List)) c.put(key, new ArrayList<Object>());
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> books = (List<Map<String, Object>>) c.get(key);
        return books;
    }

    /** The country of the session's geozone (the default zone's without one). */
    static Map<String, Object> sessionCountry(Request r, Store store) {
        String zone = r.session().geozoneId;
        Map<String, Object> country = zone == null ? null : store.countryOfZone(zone);
        return country != null ? country : store.countryOfZone(str(GeozoneApi.defaultZone(store), "geo_zone_id"));
    }

    /** The fields a new address of the session's country has, empty: as an address's "AddressData". */
    @SuppressWarnings("unchecked")
    static Reply countryData(Request r, Store store, Map<String, Object> formats) {
        String countryId = str(sessionCountry(r, store), "country_id");
        Map<String, Object> format = (Map<String, Object>) formats.get(countryId);
        if (format == null) return Reply.fail(1, "No address format for " + countryId);
        List<Object> fields = new ArrayList<>();
        for (Map<String, Object> f : list(format.get("fields"))) {
            fields.add(Json.obj("key", str(f, "key"), "label", str(f, "label"), "value", "", "rel", str(f, "rel")));
        }
        return Reply.ok(Json.obj("country_id", countryId, "CountryData", fields));
    }

    /**
     * Body {"default_address", "address_data": {"address_book_id", "firstname", "lastname",
     * "company_name", "vat_number", "address": {"country_id", one value per country field,
     * "postcode", "address_street"}}}: creates (at most three) or edits an address; the reply names
     * the geozone the address lies in, which becomes the session's.
     */
    @SuppressWarnings("unchecked")
    static Reply saveAddress(Request r, Store store, Map<String, Object> formats, Map<String, Object> c, String key, boolean edit) {
        boolean invoice = key.equals("invoice_addresses");
        Object d = r.json().get("address_data");
        Map<String, Object> in = d instanceof Map ? (Map<String, Object>) d : Json.obj();
        Map<String, Object> a = in.get("address") instanceof Map ? (Map<String, Object>) in.get("address") : Json.obj();
        List<Map<String, Object>> books = books(c, key);
        Map<String, Object> book = null;
        if (edit) {
            book = Store.find(books, "AddressBookId", str(in, "address_book_id"));
            if (book == null) return Reply.fail(8, "Unknown address " + str(in, "address_book_id"));
        } else if (books.size() >= MAX_ADDRESSES) {
            return Reply.fail(7, "You can keep at most " + MAX_ADDRESSES + " addresses");
        }
        String countryId = str(a, "country_id").isEmpty() ? str(sessionCountry(r, store), "country_id") : str(a, "country_id");
        Map<String, Object> format = (Map<String, Object>) formats.get(countryId);
        Map<String, Object> country = Store.find(store.countries, "country_id", countryId);
        if (format == null || country == null) return Reply.fail(6, "Unknown country " + countryId);
        List<String> missing = new ArrayList<>();
        for (String k : invoice ? new String[]{"company_name", "vat_number"} : new String[]{"firstname", "lastname"}) {
            if (str(in, k).trim().isEmpty()) missing.add(k);
        }
        List<Object> fields = new ArrayList<>();
        for (Map<String, Object> f : list(format.get("fields"))) {
            if (str(a, str(f, "key")).trim().isEmpty()) missing.add(str(f, "label"));
            fields.add(Json.obj("key", str(f, "key"), "label", str(f, "label"), "value", str(a, str(f, "key")).trim(), "rel", str(f, "rel")));
        }
        for (String k : new String[]{"postcode", "address_street"}) {
            if (str(a, k).trim().isEmpty()) missing.add(k);
        }
        if (!missing.isEmpty()) return Reply.fail(6, "Required: " + String.join(", ", missing));

        String state = str(a, "state").trim();
        String zoneId = str((Map<String, Object>) format.get("zones_by_state"), state);
        if (zoneId.isEmpty()) {
            for (Map<String, Object> z : list(country.get("geo_zones"))) {
                if (zoneId.isEmpty() || flag(z, "is_default")) zoneId = str(z, "geo_zone_id");
            }
        }
        if (book == null) {
            long max = 1100;
            for (Map<String, Object> b : books) max = Math.max(max, Long.parseLong(str(b, "AddressBookId")));
            for (Map<String, Object> b : books(c, invoice ? "addresses" : "invoice_addresses")) {
                max = Math.max(max, Long.parseLong(str(b, "AddressBookId")));
            }
            book = Json.obj("AddressBookId", String.valueOf(max + 1), "isDefaultAddressBook", false);
            books.add(book);
        }
        book.put("FirstName", str(in, "firstname").trim());
        book.put("LastName", str(in, "lastname").trim());
        book.put("CompanyName", str(in, "company_name").trim());
        book.put("VatNumber", str(in, "vat_number").trim());
        book.put("geo_zone_id", zoneId);
        book.put("Address", Json.obj("AddressPostCode", str(a, "postcode").trim(), "AddressStreet", str(a, "address_street").trim(),
                "AddressCountry", str(country, "country_name"), "AddressRegion", state, "AddressCity", str(a, "city").trim(),
                "AddressData", Json.obj("country_id", countryId, "CountryData", fields)));
        // The first address, or one saved as default, is the default one.
        boolean makeDefault = Boolean.TRUE.equals(r.json().get("default_address")) || books.size() == 1;
        if (makeDefault) {
            for (Map<String, Object> b : books) b.put("isDefaultAddressBook", b == book);
        }
        Store.Session session = r.session();
        if (!invoice) session.geozoneId = zoneId;
        return Reply.ok(Json.obj("address_book_id", str(book, "AddressBookId"),
                "address_info", Json.obj("geozone_id", zoneId, "geozone_name", str(store.zone(zoneId), "geo_zone_name"),
                        "country_id", countryId)));
    }

    /** DELETE .../{id}: removes the address; when it was the default one, the first left becomes default. */
    static Reply deleteAddress(Request r, Map<String, Object> c, String key) {
        String id = r.path.substring(r.path.lastIndexOf('/') + 1);
        List<Map<String, Object>> books = books(c, key);
        Map<String, Object> book = Store.find(books, "AddressBookId", id);
        if (book == null) return Reply.fail(8, "Unknown address " + id);
        books.remove(book);
        if (flag(book, "isDefaultAddressBook") && !books.isEmpty()) books.get(0).put("isDefaultAddressBook", true);
        return Reply.ok(Json.obj("address_book_id", id));
    }

    // ---- gift points and VIP card

    /**
     * Entries newest first, each with the balance after it; the first one's balance is the current
     * one. Values go without a plus sign: the app adds it to those that are not negative.
     */
    static Reply giftPoints(Map<String, Object> c) {
        List<Map<String, Object>> moves = list(c.get("gift_points"));
        List<Object> entries = new ArrayList<>();
        long balance = 0;
        for (int i = moves.size() - 1; i >= 0; i--) {
            Map<String, Object> m = moves.get(i);
            long value = (long) num(m, "value");
            balance += value;
            entries.add(0, Json.obj("date", str(m, "date"), "description", str(m, "description"),
                    "value", String.valueOf(value), "balance", String.valueOf(balance), "order_id", str(m, "order_id")));
        }
        return Reply.ok(Json.obj("balance", String.valueOf(balance), "entries", entries));
    }

    static String euros(double v) {
        return String.format(Locale.ROOT, "%.2f", v).replace('.', ',') + "€";
    }

    @SuppressWarnings("unchecked")
    static Reply vipCard(Map<String, Object> c) {
        Map<String, Object> card = c.get("vipcard") instanceof Map ? (Map<String, Object>) c.get("vipcard") : null;
        if (card == null) return Reply.ok(Json.obj("card_number", null, "balance", euros(0), "entries", new ArrayList<Object>()));
        List<Map<String, Object>> moves = list(card.get("movements"));
        List<Object> entries = new ArrayList<>();
        double balance = 0;
        for (int i = moves.size() - 1; i >= 0; i--) {
            Map<String, Object> m = moves.get(i);
            double value = num(m, "value");
            balance += value;
            entries.add(0, Json.obj("date", str(m, "date"), "description", str(m, "description"),
                    "value", euros(value), "balance", euros(balance), "reference", str(m, "reference")));
        }
        return Reply.ok(Json.obj("card_number", str(card, "card_number"), "balance", euros(balance), "entries", entries));
    }

    // ---- referrals (these replies carry no result envelope: the app reads their keys at the top)

    @SuppressWarnings("unchecked")
    static Map<String, Object> referralData(Map<String, Object> c) {
        if (!(c.get("referrals") instanceof Map)) {
            c.put("referrals", Json.obj("list", new ArrayList<Object>(), "received", new ArrayList<Object>(),
                    "preferral", Json.obj("status", 0)));
        }
        return (Map<String, Object>) c.get("referrals");
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> preferral(Map<String, Object> ref) {
        return (Map<String, Object>) ref.get("preferral");
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> received(Map<String, Object> ref) {
        if (!(ref.get("received") instanceof List)) ref.put("received", new ArrayList<Object>());
        return (List<Map<String, Object>>) ref.get("received");
    }

    static boolean hasOrder(Store store, Map<String, Object> c) {
        return Store.find(store.orders, "customer_id", str(c, "id")) != null;
    }

    /**
     * The preferral status: 1 bound, 2 invitation sent (both kept in "preferral"), 3 an invitation
     * received and not answered (the oldest one), 0 none.
     */
    static Map<String, Object> status(Map<String, Object> ref) {
        Map<String, Object> p = preferral(ref);
        int status = (int) num(p, "status");
        if (status == 1 || status == 2) {
            Map<String, Object> out = Json.obj("preferred_status", status);
            for (String k : new String[]{"customer_id", "name", "lastname", "profile_image", "bind_id", "bind_date", "unbind_date"}) {
                out.put(k, str(p, k));
            }
            out.put("unbind_lock", flag(p, "unbind_lock"));
            return out;
        }
        List<Map<String, Object>> received = received(ref);
        if (!received.isEmpty()) {
            Map<String, Object> from = received.get(0);
            return Json.obj("preferred_status", 3, "customer_id", str(from, "customer_id"), "name", str(from, "name"),
                    "lastname", str(from, "lastname"), "profile_image", str(from, "profile_image"));
        }
        return Json.obj("preferred_status", 0);
    }

    static String inviteLink(Map<String, Object> c) {
        Map<String, Object> invite = Store.find(NewsApi.data("invites.json"), "customer_id", str(c, "id"));
        String token = invite != null ? str(invite, "token") : "INV-" + str(c, "id");
        return "https://www.store.example/app/invite?ref=" + token;
    }

    static Reply referrals(Store store, Map<String, Object> c) {
        Map<String, Object> ref = referralData(c);
        return Reply.json(200, Json.obj(
                "other", Json.obj("has_order", hasOrder(store, c),
                        "invite_message", str(c, "firstname") + " te invita a la tienda",
                        "app_invite_link", inviteLink(c), "discount", str(programme, "discount"), "video_id", str(programme, "video_id")),
                "list", list(ref.get("list")),
                "status", status(ref)));
    }

    static Reply refused(String text) {
        return Reply.json(200, Json.obj("return_res_code", false, "error_title", "Vaya", "error_text", text));
    }

    static Reply done(Object... kv) {
        Map<String, Object> out = Json.obj(kv);
        out.put("return_res_code", true);
        return Reply.json(200, out);
    }

    /** Body {"ref_type": 1 other, 2 Facebook, 3 WhatsApp, 4 email}: counted; the reply has what to share. */
    static Reply newReferral(Request r, Store store, Map<String, Object> c) {
        if (!hasOrder(store, c)) return refused("Haz tu primer pedido para invitar a tus amigos");
        String type = r.field("ref_type").replace(".0", "");
        if (!type.matches("[1-4]")) return refused("Tipo de invitación desconocido: " + type);
        Map<String, Object> ref = referralData(c);
        String counter = "invites_sent_" + type;
        ref.put(counter, (long) num(ref, counter) + 1);
        String link = inviteLink(c);
        String text = str(c, "firstname") + " te invita: " + str(programme, "discount") + " de descuento en tu primer pedido.";
        return done("main_data", Json.obj("app_invite_link", link,
                "invite_img_url", "https://api.store.example/img/referrals/invite.png",
                "invite_text", text,
                "app_invite_html", "<html><body><p>" + text + "</p><a href=\"" + link + "\">" + link + "</a></body></html>"));
    }

    /** Body {"referral_id"}: asks one of the customer's available referrals to be the preferred one (status 2). */
    static Reply newPreferral(Request r, Map<String, Object> c) {
        Map<String, Object> ref = referralData(c);
        int status = (int) num(status(ref), "preferred_status");
        if (status == 1 || status == 2) return refused("Ya tienes un preferido o una solicitud enviada");
        Map<String, Object> who = Store.find(list(ref.get("list")), "customer_id", r.field("referral_id"));
        if (who == null || !flag(who, "available")) return refused("Este referido no está disponible");
        ref.put("preferral", Json.obj("status", 2, "customer_id", str(who, "customer_id"), "name", str(who, "name"),
                "lastname", str(who, "lastname"), "profile_image", str(who, "profile_image")));
        return done();
    }

    /** Body {"referrer_id"}: accepts a received invitation; the two are bound for a month (status 1). */
    static Reply acceptPreferral(Request r, Map<String, Object> c) {
        Map<String, Object> ref = referralData(c);
        Map<String, Object> from = Store.find(received(ref), "customer_id", r.field("referrer_id"));
        if (from == null) return refused("No tienes ninguna invitación de este cliente");
        if ((int) num(preferral(ref), "status") == 1) return refused("Ya estás vinculado");
        received(ref).remove(from);
        SimpleDateFormat day = new SimpleDateFormat("dd-MM-yyyy", Locale.ROOT);
        Calendar now = Calendar.getInstance();
        String bindDate = day.format(now.getTime());
        now.add(Calendar.MONTH, 1);
        ref.put("preferral", Json.obj("status", 1, "customer_id", str(from, "customer_id"), "name", str(from, "name"),
                "lastname", str(from, "lastname"), "profile_image", str(from, "profile_image"),
                "bind_id", "B" + str(c, "id") + "-" + str(from, "customer_id"), "bind_date", bindDate,
                "unbind_date", day.format(now.getTime()), "unbind_lock", false));
        return done("alert_message", "Ahora estás vinculado con " + str(from, "name"));
    }

    /** Body {"referrer_id"} declines a received invitation; {"referral_id"} withdraws the one sent. */
    static Reply cancelPreferral(Request r, Map<String, Object> c) {
        Map<String, Object> ref = referralData(c);
        if (!r.field("referrer_id").isEmpty()) {
            Map<String, Object> from = Store.find(received(ref), "customer_id", r.field("referrer_id"));
            if (from == null) return refused("No tienes ninguna invitación de este cliente");
            received(ref).remove(from);
            return done();
        }
        Map<String, Object> p = preferral(ref);
        if ((int) num(p, "status") != 2 || !str(p, "customer_id").equals(r.field("referral_id"))) {
            return refused("No hay ninguna solicitud enviada a este cliente");
        }
        ref.put("preferral", Json.obj("status", 0));
        return done();
    }

    /** Body {"bind_id"}: ends the binding (status 0). */
    static Reply unbindPreferral(Request r, Map<String, Object> c) {
        Map<String, Object> ref = referralData(c);
        Map<String, Object> p = preferral(ref);
        if ((int) num(p, "status") != 1 || !str(p, "bind_id").equals(r.field("bind_id"))) {
            return refused("No estás vinculado");
        }
        ref.put("preferral", Json.obj("status", 0));
        return done();
    }
}
