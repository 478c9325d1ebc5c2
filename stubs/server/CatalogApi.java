package server;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static server.Store.str;

/** Stand-in for the shop's web API, catalogue area: v1/wscatalog/*, and products as the app reads them. */
final class CatalogApi {

    private CatalogApi() {
    }

    static void register(Router router, Store store) {
        router.get("/v1/wscatalog/sections", r -> sections(store));
    }

    /** Every section, as Section.fromJson reads it. */
    static Reply sections(Store store) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> s : store.sections) {
            out.add(Json.obj(
                    "section_id", str(s, "section_id"),
                    "section_name", str(s, "section_name"),
                    "description", str(s, "description"),
                    "image_url", str(s, "image_url")));
        }
        return Reply.ok(out);
    }

    /** The products listed in a section (through their category), in data order. */
    static List<Map<String, Object>> productsOfSection(Store store, String sectionId) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> p : store.products) {
            if (store.sectionOfProduct(p).equals(sectionId)) out.add(p);
        }
        return out;
    }

    /**
     * A product as Product.fromJson reads it, priced for the geozone: its VAT, and the discount
     * of an active campaign that includes it (then the old price is the price before it).
     */
    static Map<String, Object> productJson(Store store, Map<String, Object> p, Map<String, Object> zone) {
        Map<String, Object> country = store.countryOfZone(str(zone, "geo_zone_id"));
        Map<String, Object> manufacturer = store.manufacturer(str(p, "manufacturer_id"));
        Map<String, Object> campaign = store.campaignOf(p);
        BigDecimal full = Store.grossPrice(p, zone);
        BigDecimal price = campaign == null ? full : Store.discounted(full, campaign);
        return Json.obj(
                "product_id", str(p, "product_id"),
                "product_name", str(p, "product_name"),
                "product_image", str(p, "image_url"),
                "product_presentation", str(p, "presentation"),
                "product_category", str(store.category(str(p, "category_id")), "category_name"),
                "manufacturer_name", str(manufacturer, "manufacturer_name"),
                "manufacturer_image", str(manufacturer, "image_url"),
                "product_price", Store.priceText(price, country),
                "product_old_price", campaign == null ? "" : Store.priceText(full, country),
                "cmp_img_list", str(campaign, "badge_list_url"),
                "cmp_img_grid", str(campaign, "badge_grid_url"),
                "review_mean", reviewMean(p),
                "product_url", str(store.shop, "web_url") + str(p, "slug") + ".html");
    }

    /** The mean of the product's ratings with one decimal ("9.5"), "" when it has none. */
    static String reviewMean(Map<String, Object> p) {
        Object ratings = p.get("ratings");
        if (!(ratings instanceof List) || ((List<?>) ratings).isEmpty()) return "";
        double sum = 0;
        for (Object o : (List<?>) ratings) sum += ((Number) o).doubleValue();
        return String.format(java.util.Locale.ROOT, "%.1f", sum / ((List<?>) ratings).size());
    }
}
