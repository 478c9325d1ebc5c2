package server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import static server.Store.flag;
import static server.Store.str;

/** Stand-in for the shop's web API, home screen area: v1/wsmainscreen/*. */
final class MainScreenApi {

    /** SliderItem type codes: what a tap on the slide opens. */
    static final String[] SLIDER_TYPES = {"", "product", "manufacturer", "category", "campaign"};

    private MainScreenApi() {
    }

    static void register(Router router, Store store) {
        router.get("/v1/wsmainscreen/mainscreen", r -> mainScreen(r, store));
    }

    /**
     * ?s=section&g=geozone: the section's slides, the products of its active campaigns, its newest
     * products (priced for the geozone; an unknown geozone takes the default one) and the shop's
     * social networks, as HomeData.fromJson reads them.
     */
    static Reply mainScreen(Request r, Store store) {
        String sectionId = r.query.getOrDefault("s", "");
        if (store.section(sectionId) == null) return Reply.fail(2, "Unknown section: " + sectionId);
        Map<String, Object> zone = store.zone(r.query.getOrDefault("g", ""));
        if (zone == null) zone = GeozoneApi.defaultZone(store);

        List<Object> slides = new ArrayList<>();
        for (Map<String, Object> s : store.sliders) {
            if (!str(s, "section_id").equals(sectionId)) continue;
            Map<String, Object> slide = slide(store, s);
            if (slide != null) slides.add(slide);
        }

        List<Map<String, Object>> inSection = CatalogApi.productsOfSection(store, sectionId);
        List<Object> campaignProducts = new ArrayList<>();
        for (Map<String, Object> p : inSection) {
            if (store.campaignOf(p) != null) campaignProducts.add(CatalogApi.productJson(store, p, zone));
        }

        List<Map<String, Object>> newest = new ArrayList<>(inSection);
        newest.sort(Comparator.comparing((Map<String, Object> p) -> str(p, "added")).reversed());
        int count = (int) Store.num(store.shop, "new_products_count");
        List<Object> newProducts = new ArrayList<>();
        for (Map<String, Object> p : newest.subList(0, Math.min(count, newest.size()))) {
            newProducts.add(CatalogApi.productJson(store, p, zone));
        }

        return Reply.ok(Json.obj(
                "sliders", slides,
                "list_campaign_products", campaignProducts,
                "list_new_products", newProducts,
                "social_networks", store.shop.get("social_networks")));
    }

    /**
     * A slide names what it opens by type and id; its title is that record's name and its payload
     * the id. A slide whose record is missing (or an inactive campaign) is left out.
     */
    static Map<String, Object> slide(Store store, Map<String, Object> s) {
        String type = str(s, "type");
        String id = str(s, "id");
        Map<String, Object> target;
        String name;
        switch (type) {
            case "product": target = store.product(id); name = str(target, "product_name"); break;
            case "manufacturer": target = store.manufacturer(id); name = str(target, "manufacturer_name"); break;
            case "category": target = store.category(id); name = str(target, "category_name"); break;
            case "campaign":
                target = store.campaign(id);
                name = str(target, "campaign_name");
                if (!flag(target, "active")) target = null;
                break;
            default: target = null; name = "";
        }
        if (target == null) return null;
        return Json.obj(
                "type_code", java.util.Arrays.asList(SLIDER_TYPES).indexOf(type),
                "type_name", name,
                "image_url", str(s, "image_url"),
                "payload", id);
    }
}
