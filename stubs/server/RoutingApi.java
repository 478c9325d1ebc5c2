package server;

import java.net.URI;
import java.util.Map;

import static server.Store.str;

/**
 * Stand-in for the shop's web API, link routing: v1/routing. It resolves a shop web link to the
 * screen DeeplinkHandler opens, from the records' slugs:
 * /{product}.html a product (3), /{category} a category (1), /brand/{manufacturer} (2),
 * /promo/{campaign} (8), /referral the referral page (10), / or /index.html the home screen (6),
 * /noticias/{id} a news article (4, data/news.json), a shop's page (9, its "url" in ShopsApi's data).
 */
final class RoutingApi {

    private RoutingApi() {
    }

    private static java.util.List<Map<String, Object>> news;

    static void register(Router router, Store store) {
        news = NewsApi.data("news.json");
        router.post("/v1/routing", r -> route(r, store));
    }

    /** Body {"route": link, "section_id": the app's section}. */
    static Reply route(Request r, Store store) {
        String link = r.field("route");
        String path;
        try {
            path = URI.create(link.trim()).getPath();
        } catch (IllegalArgumentException bad) {
            return Reply.fail(1, "Not a link: " + link);
        }
        if (path == null) return Reply.fail(1, "Not a link: " + link);
        String[] parts = path.replaceAll("^/+|/+$", "").split("/");
        String current = store.section(r.field("section_id")) != null ? r.field("section_id") : "";

        if (parts.length == 1 && (parts[0].isEmpty() || parts[0].equals("index.html"))) return Reply.ok(Json.obj("type", "6", "id_resource", ""));
        if (parts.length == 1 && parts[0].equals("referral")) return Reply.ok(Json.obj("type", "10", "id_resource", ""));
        if (parts.length == 1 && parts[0].endsWith(".html")) {
            Map<String, Object> p = Store.find(store.products, "slug", parts[0].substring(0, parts[0].length() - 5));
            if (p != null) return resolved("3", str(p, "product_id"), store, current, store.sectionOfProduct(p));
        }
        if (parts.length == 1) {
            Map<String, Object> c = Store.find(store.categories, "slug", parts[0]);
            if (c != null) {
                return resolved("1", str(c, "category_id"), store, current, str(c, "section_id"),
                        "category_name", str(c, "category_name"));
            }
        }
        if (parts.length == 2 && parts[0].equals("brand")) {
            Map<String, Object> m = Store.find(store.manufacturers, "slug", parts[1]);
            if (m != null) {
                // A brand spans sections: it stays in the app's section when it sells there.
                String section = current;
                if (section.isEmpty() || !sellsIn(store, m, section)) section = firstSectionOf(store, m);
                return resolved("2", str(m, "manufacturer_id"), store, current, section,
                        "manufacturer_name", str(m, "manufacturer_name"));
            }
        }
        if (parts.length == 2 && parts[0].equals("promo")) {
            Map<String, Object> c = Store.find(store.campaigns, "slug", parts[1]);
            if (c != null && Store.flag(c, "active")) {
                return resolved("8", str(c, "campaign_id"), store, current, str(c, "section_id"),
                        "promo_name", str(c, "campaign_name"));
            }
        }
        if (parts.length == 2 && parts[0].equals("noticias") && Store.find(news, "id", parts[1]) != null) {
            return Reply.ok(Json.obj("type", "4", "id_resource", parts[1]));
        }
        for (Map<String, Object> shop : ShopsApi.all()) {
            if (path.replaceAll("/+$", "").equals(URI.create(str(shop, "url")).getPath())) {
                return Reply.ok(Json.obj("type", "9", "id_resource", str(shop, "id"),
                        "payload", Json.obj("shop", ShopsApi.shopJson(shop, null))));
            }
        }
        return Reply.fail(404, "No page for this link: " + link);
    }

    /**
     * The reply: type, resource id and a payload naming the resource's section, plus
     * new_section_id/new_section_name when that is not the app's current section.
     */
    private static Reply resolved(String type, String id, Store store, String current, String section, String... extra) {
        Map<String, Object> payload = Json.obj("section_id", section);
        for (int k = 0; k < extra.length; k += 2) payload.put(extra[k], extra[k + 1]);
        if (!section.isEmpty() && !section.equals(current)) {
            payload.put("new_section_id", section);
            payload.put("new_section_name", str(store.section(section), "section_name"));
        }
        return Reply.ok(Json.obj("type", type, "id_resource", id, "payload", payload));
    }

    private static boolean sellsIn(Store store, Map<String, Object> m, String section) {
        for (Map<String, Object> p : CatalogApi.productsOfSection(store, section)) {
            if (str(p, "manufacturer_id").equals(str(m, "manufacturer_id"))) return true;
        }
        return false;
    }

    private static String firstSectionOf(Store store, Map<String, Object> m) {
        for (Map<String, Object> p : store.products) {
            if (str(p, "manufacturer_id").equals(str(m, "manufacturer_id"))) return store.sectionOfProduct(p);
        }
        return "";
    }
}
