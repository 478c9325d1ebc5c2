package server;

import java.util.Map;

import static server.Store.str;

/**
 * Stand-in for the shop's web API, referral invites: v1/wsreferral/inviteinfo. An invite token
 * (data/invites.json) names the customer who shares it; the reply tells the invited visitor who
 * invites them, what they save, and the section and geozone to start in.
 */
final class InviteApi {

    private InviteApi() {
    }

    static void register(Router router, Store store) {
        java.util.List<Map<String, Object>> invites = NewsApi.data("invites.json");
        router.post("/v1/wsreferral/inviteinfo", r -> inviteInfo(r, store, invites));
    }

    /** Body {"token"}: the invite's details as ReferralInfo.fromJson and the splash screen read them. */
    static Reply inviteInfo(Request r, Store store, java.util.List<Map<String, Object>> invites) {
        String token = r.field("token");
        Map<String, Object> invite = Store.find(invites, "token", token);
        Map<String, Object> referer = invite == null ? null : Store.find(store.customers, "id", str(invite, "customer_id"));
        if (referer == null) return Reply.fail(1, "Unknown invite: " + token);
        String zoneId = str(referer, "geo_zone_id");
        Map<String, Object> zone = store.zone(zoneId);
        if (zone == null) {
            zone = GeozoneApi.defaultZone(store);
            zoneId = str(zone, "geo_zone_id");
        }
        Map<String, Object> country = store.countryOfZone(zoneId);
        String section = str(invite, "section_id");
        return Reply.ok(Json.obj(
                "referer_name", (str(referer, "firstname") + " " + str(referer, "lastname")).trim(),
                "first_order_referer_rebate", str(invite, "first_order_referer_rebate"),
                "referer_rebate", str(invite, "referer_rebate"),
                "preferrer_rebate", str(invite, "preferrer_rebate"),
                "video_id", str(invite, "video_id"),
                "section_id", section,
                "section_name", str(store.section(section), "section_name"),
                "geozone_id", zoneId,
                "geozone_name", str(zone, "geo_zone_name"),
                "country_id", str(country, "country_id")));
    }
}
