/*
 * Serves shop regions, shop lists, single shops, per-product shop stock and call-back requests,
 * all from shops.json, which register reads once into config before the handlers can use it. Shop
 * lists are filtered by country and region, sorted by great-circle distance when a position is
 * given, and split into pages of page_size. Accepted call-back requests are only added to
 * callbacks, numbered in order.
 */
package server;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static server.Store.str;

/**
 * Stand-in for the shop's web API, physical shops and contact: v1/wsshops/shopregions, shops, shop/{id},
 * v1/wsproduct/shop-availability (a product's stock in each shop) and v1/wscontact/clicktocall.
 * data/shops.json holds the countries with their regions and the shops with their coordinates and
 * stock per product id. Call-back requests are kept in memory.
 */
final class ShopsApi {

    private ShopsApi() {
    }

    static Map<String, Object> config;
    /** Click-to-call requests as received, oldest first. */
    static final List<Map<String, Object>> callbacks = new ArrayList<>();

    @SuppressWarnings("unchecked")
    static void register(Router router, Store store) {
        config = (Map<String, Object>) CartApi.readData("shops.json");
        router.get("/v1/wsshops/shopregions", r -> regions(r, store));
        router.get("/v1/wsshops/shops", r -> shops(r));
        router.get("/v1/wsshops/shop/", r -> shop(r));
        router.get("/v1/wsproduct/shop-availability", r -> availability(r, store));
        router.post("/v1/wscontact/clicktocall", r -> clickToCall(r));
    }

    static List<Map<String, Object>> all() {
        return Store.list(config.get("shops"));
    }

    static Map<String, Object> country(String id) {
        return Store.find(Store.list(config.get("countries")), "country_id", id);
    }

    /**
     * The countries with shops and their regions. A visitor whose geozone lies in one of those
     * countries gets only that country; otherwise every country.
     */
    static Reply regions(Request r, Store store) {
        Store.Session s = r.session();
        Map<String, Object> own = country(str(store.countryOfZone(s.geozoneId), "country_id"));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> c : Store.list(config.get("countries"))) {
            if (own == null || own == c) out.add(c);
        }
        return Reply.ok(Json.obj("countries", out));
    }

    /** Great-circle distance in km. */
    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** A shop as ShopParser.fromJson reads it; distance and its units only with a position. */
    static Map<String, Object> shopJson(Map<String, Object> s, double[] position) {
        Map<String, Object> country = country(str(s, "country_id"));
        Map<String, Object> region = Store.find(Store.list(country.get("regions")), "region_id", str(s, "region_id"));
        return Json.obj("id", str(s, "id"), "shop_name", str(s, "shop_name"), "image_url", str(s, "image_url"),
                "telephone", str(s, "telephone"),
                "timetable_monday_to_friday", str(s, "timetable_monday_to_friday"),
                "timetable_saturday", str(s, "timetable_saturday"),
                "Address", Json.obj("AddressStreet", str(s, "street"), "AddressPostCode", str(s, "postcode"),
                        "AddressCity", str(s, "city"), "AddressRegion", str(region, "region_name"),
                        "AddressCountry", str(country, "country_name")),
                "url", str(s, "url"),
                "Coordinates", Store.num(s, "lat") + "," + Store.num(s, "lng"),
                "distance", position == null ? "" : String.format(Locale.ROOT, "%.1f",
                        km(position[0], position[1], Store.num(s, "lat"), Store.num(s, "lng"))),
                "distance_units", position == null ? "" : str(config, "distance_units"));
    }

    /**
     * ?country=&region=&position=lat,lng, each optional: the shops that match, nearest first when
     * a position is given, in pages of page_size as {"shops_pages": [{"shops_page": [...]}]}.
     */
    static Reply shops(Request r) {
        String country = r.query.getOrDefault("country", "");
        String region = r.query.getOrDefault("region", "");
        double[] position = null;
        if (!r.query.getOrDefault("position", "").isEmpty()) {
            String[] p = r.query.get("position").split(",");
            try {
                position = new double[] {Double.parseDouble(p[0]), Double.parseDouble(p[1])};
            } catch (RuntimeException bad) {
                return Reply.fail(1, "Posición no válida: " + r.query.get("position"));
            }
        }
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> s : all()) {
            if ((country.isEmpty() || country.equals(str(s, "country_id"))) && (region.isEmpty() || region.equals(str(s, "region_id")))) {
                found.add(s);
            }
        }
        if (found.isEmpty()) return Reply.fail(2, "No hay tiendas en esa zona");
        if (position != null) {
            final double[] at = position;
            found.sort((a, b) -> Double.compare(km(at[0], at[1], Store.num(a, "lat"), Store.num(a, "lng")),
                    km(at[0], at[1], Store.num(b, "lat"), Store.num(b, "lng"))));
        }
        int size = (int) Store.num(config, "page_size");
        List<Object> pages = new ArrayList<>();
        for (int i = 0; i < found.size(); i += size) {
            List<Object> page = new ArrayList<>();
            for (Map<String, Object> s : found.subList(i, Math.min(i + size, found.size()))) page.add(shopJson(s, position));
            pages.add(Json.obj("shops_page", page));
        }
        return Reply.ok(Json.obj("shops_pages", pages, "shops_count", found.size()));
    }

    static Reply shop(Request r) {
        Map<String, Object> s = Store.find(all(), "id", OrdersApi.lastSegment(r));
        if (s == null) return Reply.fail(404, "No encontramos esa tienda");
        return Reply.ok(Json.obj("shop", shopJson(s, null)));
    }

    /** ?product_id=: every shop with whether it has the product in stock. */
    static Reply availability(Request r, Store store) {
        String id = r.query.getOrDefault("product_id", "");
        if (store.product(id) == null) return Reply.fail(404, "No encontramos ese producto");
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> s : all()) {
            Object stock = s.get("stock") instanceof Map ? ((Map<?, ?>) s.get("stock")).get(id) : null;
            out.add(Json.obj("shop_id", str(s, "id"), "shop_name", str(s, "shop_name"),
                    "availability", stock instanceof Number && ((Number) stock).intValue() > 0));
        }
        return Reply.ok(out);
    }

    /** Body {name, phone, schedule (1 = the first slot), disclaimer}: a call-back request. */
    static Reply clickToCall(Request r) {
        List<?> names = (List<?>) config.get("schedules");
        String name = r.field("name").trim();
        String phone = r.field("phone").replaceAll("[\\s.-]", "");
        if (name.isEmpty()) return Reply.fail(1, "Dinos tu nombre");
        if (!phone.matches("\\+?\\d{9,15}")) return Reply.fail(2, "El teléfono no es válido");
        Object schedule = r.json().get("schedule");
        int slot = schedule instanceof Number ? ((Number) schedule).intValue() : 0;
        if (slot < 1 || slot > names.size()) return Reply.fail(3, "Elige una franja horaria");
        if (!Boolean.TRUE.equals(r.json().get("disclaimer"))) return Reply.fail(4, "Acepta las condiciones");
        Map<String, Object> call = Json.obj("request_id", String.valueOf(callbacks.size() + 1), "name", name,
                "phone", phone, "schedule", names.get(slot - 1));
        callbacks.add(call);
        return Reply.ok(call);
    }
}
