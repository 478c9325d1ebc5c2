package server;

import java.util.Map;

import static server.Store.str;

/** Stand-in for the shop's web API, customer area: v1/wscustomer/*. */
final class CustomerApi {

    private CustomerApi() {
    }

    static void register(Router router, Store store) {
        router.post("/v1/wscustomer/changegeozone", r -> changeGeozone(r, store));
    }

    /** Body {"geo_zone": id}: the session's geozone becomes that zone (a country header is refused). */
    static Reply changeGeozone(Request r, Store store) {
        String id = r.field("geo_zone");
        Map<String, Object> zone = store.zone(id);
        if (zone == null) return Reply.fail(1, "Unknown geozone: " + id);
        Map<String, Object> country = store.countryOfZone(id);
        Store.Session session = r.session();
        session.geozoneId = id;
        return Reply.ok(Json.obj(
                "geo_zone_id", id,
                "geo_zone_name", str(zone, "geo_zone_name"),
                "country_id", str(country, "country_id"),
                "country_name", str(country, "country_name")));
    }
}
