package server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static server.Store.flag;
import static server.Store.list;
import static server.Store.str;

/** Stand-in for the shop's web API, geozone area: v1/wsgeozone/*. */
final class GeozoneApi {

    private GeozoneApi() {
    }

    static void register(Router router, Store store) {
        router.get("/v1/wsgeozone/geozones", r -> geozones(store));
    }

    /**
     * Every country with its zones, as Geozone.parseGeoZones reads them; the app itself puts a
     * country header before the zones of a country with more than one.
     */
    static Reply geozones(Store store) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> c : store.countries) {
            List<Object> zones = new ArrayList<>();
            for (Map<String, Object> z : list(c.get("geo_zones"))) {
                zones.add(Json.obj(
                        "geo_zone_id", str(z, "geo_zone_id"),
                        "geo_zone_name", str(z, "geo_zone_name"),
                        // a zone without a flag of its own shows its country's
                        "geo_zone_flag", z.containsKey("flag") ? str(z, "flag") : str(c, "flag"),
                        "geo_zone_flag_small", z.containsKey("flag_small") ? str(z, "flag_small") : str(c, "flag_small"),
                        "is_default", flag(z, "is_default")));
            }
            out.add(Json.obj(
                    "country_id", str(c, "country_id"),
                    "country_name", str(c, "country_name"),
                    "country_flag", str(c, "flag"),
                    "country_flag_small", str(c, "flag_small"),
                    "geo_zones", zones));
        }
        return Reply.ok(out);
    }

    /** The zone flagged as default (the first zone of all when none is). */
    static Map<String, Object> defaultZone(Store store) {
        Map<String, Object> first = null;
        for (Map<String, Object> c : store.countries) {
            for (Map<String, Object> z : list(c.get("geo_zones"))) {
                if (flag(z, "is_default")) return z;
                if (first == null) first = z;
            }
        }
        return first;
    }
}
