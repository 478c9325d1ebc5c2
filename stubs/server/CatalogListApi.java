/*
 * Serves the catalogue list routes from the in-memory Store: register reads ingredients.json into
 * a static list and binds each route. listing and filter build a Filter, and basic keeps the
 * products matching the section and list ids. Next, passes applies the advanced values, sort
 * orders by code and pages splits the result into pages of PAGE_SIZE, giving one empty page when
 * nothing is left. filtersJson and the two trees count option values and products over the basic
 * set, leaving out the tab's own value so its alternatives still show. seen and lastSeen share a
 * most-recent-first id list, capped at LAST_SEEN, kept in the customer map or in a per-session map
 * for guests.
 */
package server;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import static server.Store.flag;
import static server.Store.list;
import static server.Store.num;
import static server.Store.str;

/**
 * Stand-in for the shop's web API, catalogue lists: the category tree, manufacturers and
 * ingredients (v1/wscatalog/*), the product lists of a category, manufacturer or ingredient and
 * the filter over them (v1/wsfilter/*), search and last seen (v1/wssearch/*), the recommended and
 * new products (v1/wscms/*), the best sellers (v1/wstop/top) and the products of a campaign.
 * Products carry format, flavour, servings, ingredients, applications, claims and sales in
 * data/products.json; the ingredients are data/ingredients.json.
 */
final class CatalogListApi {

    /** The orders the product lists offer, as the order spinner shows them (key label, value code). */
    static final String[] ORDERS = {"Relevancia", "Precio: de menor a mayor", "Precio: de mayor a menor", "Nombre", "Novedades"};
    /** Products shown per page of a product list. */
    static final int PAGE_SIZE = 20;
    /** Last-seen products kept per visitor. */
    static final int LAST_SEEN = 10;

    private static List<Map<String, Object>> ingredients = new ArrayList<>();
    /** Products each guest session has seen, latest first (a logged-in customer keeps "last_seen"). */
    private static final Map<String, List<String>> seenBySession = new LinkedHashMap<>();

    private CatalogListApi() {
    }

    static void register(Router router, Store store) {
        try {
            ingredients = list(Json.parse(new String(Files.readAllBytes(
                    Paths.get(System.getProperty("stub.data", "stubs/server/data"), "ingredients.json")), StandardCharsets.UTF_8)));
        } catch (IOException missing) {
            throw new IllegalStateException("ingredients.json: " + missing);
        }
        router.get("/v1/wscatalog/categories", r -> categories(r, store));
        router.get("/v1/wscatalog/categories/", r -> category(r, store));
        router.get("/v1/wscatalog/manufacturers", r -> manufacturers(r, store));
        router.get("/v1/wscatalog/ingredients", r -> ingredients());
        router.get("/v1/wsfilter/catproducts/", r -> listing(r, store, "category_id"));
        router.get("/v1/wsfilter/manproducts/", r -> listing(r, store, "manufacturer_id"));
        router.get("/v1/wsfilter/ingproducts/", r -> listing(r, store, "ingredient_id"));
        router.post("/v1/wsfilter/filter", r -> filter(r, store));
        router.get("/v1/wsfilter/campaigns", r -> campaignProducts(r, store));
        router.get("/v1/wssearch/search", r -> search(r, store));
        router.get("/v1/wssearch/lastseen", r -> lastSeen(r, store));
        router.get("/v1/wscms/recommendedproducts", r -> recommended(r, store));
        router.get("/v1/wscms/newproducts", r -> newest(r, store));
        router.get("/v1/wstop/top", r -> top(r, store));
    }

    /**
     * Records that the visitor saw a product, for v1/wssearch/lastseen: in the logged-in
     * customer's "last_seen", else in the session. The product page's handler calls it.
     */
    @SuppressWarnings("unchecked")
    static void seen(Request r, String productId) {
        Store.Session s = r.session();
        List<String> seen;
        if (s.customer != null) {
            if (!(s.customer.get("last_seen") instanceof List)) s.customer.put("last_seen", new ArrayList<Object>());
            seen = (List<String>) s.customer.get("last_seen");
        } else {
            seen = seenBySession.computeIfAbsent(s.id, k -> new ArrayList<>());
        }
        seen.remove(productId);
        seen.add(0, productId);
        while (seen.size() > LAST_SEEN) seen.remove(seen.size() - 1);
    }

    // ---- categories, manufacturers, ingredients

    static List<Map<String, Object>> children(Store store, String parentId) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> c : store.categories) if (str(c, "parent_id").equals(parentId)) out.add(c);
        return out;
    }

    static Map<String, Object> categoryJson(Store store, Map<String, Object> c) {
        return Json.obj("category_id", str(c, "category_id"), "category_name", str(c, "category_name"),
                "num_children", children(store, str(c, "category_id")).size());
    }

    /** ?section=: the section's top categories, each with its number of children. */
    static Reply categories(Request r, Store store) {
        String section = r.query.getOrDefault("section", "");
        if (store.section(section) == null) return Reply.fail(2, "Unknown section: " + section);
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> c : children(store, "")) {
            if (str(c, "section_id").equals(section)) out.add(categoryJson(store, c));
        }
        return Reply.ok(out);
    }

    /** categories/{id}: the category with its children. */
    static Reply category(Request r, Store store) {
        String id = tail(r.path);
        Map<String, Object> c = store.category(id);
        if (c == null) return Reply.fail(2, "Unknown category: " + id);
        List<Object> kids = new ArrayList<>();
        for (Map<String, Object> k : children(store, id)) kids.add(categoryJson(store, k));
        Map<String, Object> out = categoryJson(store, c);
        out.put("children", kids);
        return Reply.ok(out);
    }

    /** ?section=: the manufacturers with products in the section, in data order. */
    static Reply manufacturers(Request r, Store store) {
        String section = r.query.getOrDefault("section", "");
        if (store.section(section) == null) return Reply.fail(2, "Unknown section: " + section);
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> m : store.manufacturers) {
            boolean listed = false;
            for (Map<String, Object> p : CatalogApi.productsOfSection(store, section)) {
                listed |= str(p, "manufacturer_id").equals(str(m, "manufacturer_id"));
            }
            if (listed) {
                out.add(Json.obj("manufacturer_id", str(m, "manufacturer_id"), "manufacturer_name", str(m, "manufacturer_name"),
                        "image", str(m, "image_url"), "seotag", str(m, "slug")));
            }
        }
        return Reply.ok(out);
    }

    /** Every ingredient, sorted by name (the list's A-Z index relies on it). */
    static Reply ingredients() {
        List<Map<String, Object>> sorted = new ArrayList<>(ingredients);
        Collator collator = Collator.getInstance(new Locale("es"));
        sorted.sort((a, b) -> collator.compare(str(a, "ingredient_name"), str(b, "ingredient_name")));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> i : sorted) {
            out.add(Json.obj("ingredient_id", str(i, "ingredient_id"), "ingredient_name", str(i, "ingredient_name")));
        }
        return Reply.ok(out);
    }

    // ---- product lists and the filter

    /** The values a product list is filtered by: the app's SelectedFilters, as its toJson writes them. */
    static final class Filter {
        String section = "", manufacturer = "", category = "", ingredient = "", campaign = "", target = "";
        int order, reload, priceMax;
        List<String> formats = new ArrayList<>(), servings = new ArrayList<>(), flavors = new ArrayList<>(),
                campaigns = new ArrayList<>(), applications = new ArrayList<>(), claims = new ArrayList<>(),
                included = new ArrayList<>(), excluded = new ArrayList<>();

        @SuppressWarnings("unchecked")
        static Filter fromBody(Map<String, Object> body) {
            Map<String, Object> basic = body.get("basic_values") instanceof Map ? (Map<String, Object>) body.get("basic_values") : null;
            Map<String, Object> adv = body.get("advanced_values") instanceof Map ? (Map<String, Object>) body.get("advanced_values") : null;
            Filter f = new Filter();
            f.section = str(basic, "section_id");
            f.manufacturer = str(basic, "manufacturer_id");
            f.category = str(basic, "category_id");
            f.ingredient = str(basic, "ingredient_id");
            f.campaign = str(basic, "campaign_id");
            f.target = str(basic, "target");
            f.order = (int) num(basic, "order");
            f.reload = (int) num(basic, "reload");
            f.priceMax = (int) num(adv, "price_max");
            f.formats = strings(adv, "formats");
            f.servings = strings(adv, "servings");
            f.flavors = strings(adv, "flavors");
            f.campaigns = strings(adv, "campaigns");
            f.applications = strings(adv, "applications");
            f.claims = strings(adv, "claims");
            f.included = strings(adv, "ing_included");
            f.excluded = strings(adv, "ing_excluded");
            return f;
        }

        /** As SelectedFilters.fromJson reads it back: flat basic values, nested advanced ones. */
        Map<String, Object> echo() {
            return Json.obj("section_id", section, "manufacturer_id", manufacturer, "category_id", category,
                    "ingredient_id", ingredient, "campaign_id", campaign, "reload", reload, "target", target,
                    "current_order", order,
                    "advanced_values", Json.obj("price_max", priceMax, "formats", formats, "servings", servings,
                            "flavors", flavors, "campaigns", campaigns, "applications", applications, "claims", claims,
                            "ing_included", included, "ing_excluded", excluded));
        }
    }

    static List<String> strings(Map<String, Object> m, String key) {
        List<String> out = new ArrayList<>();
        Object v = m == null ? null : m.get(key);
        if (v instanceof List) for (Object o : (List<?>) v) if (o != null) out.add(String.valueOf(o));
        return out;
    }

    /** The category and every category under it. */
    static Set<String> categoryAndBelow(Store store, String id) {
        Set<String> out = new LinkedHashSet<>();
        out.add(id);
        for (Map<String, Object> c : children(store, id)) out.addAll(categoryAndBelow(store, str(c, "category_id")));
        return out;
    }

    static Map<String, Object> zone(Request r, Store store) {
        Map<String, Object> zone = store.zone(r.session().geozoneId == null ? "" : r.session().geozoneId);
        return zone == null ? GeozoneApi.defaultZone(store) : zone;
    }

    /** What a buyer in the geozone pays now (campaign discount included). */
    static BigDecimal price(Store store, Map<String, Object> p, Map<String, Object> zone) {
        BigDecimal full = Store.grossPrice(p, zone);
        Map<String, Object> campaign = store.campaignOf(p);
        return campaign == null ? full : Store.discounted(full, campaign);
    }

    /** The section's products that pass the basic values (the list's own id, manufacturer, category...). */
    static List<Map<String, Object>> basic(Store store, Filter f, String skip) {
        List<Map<String, Object>> out = new ArrayList<>();
        Set<String> cats = f.category.isEmpty() || "category".equals(skip) ? null : categoryAndBelow(store, f.category);
        for (Map<String, Object> p : store.products) {
            if (!f.section.isEmpty() && !store.sectionOfProduct(p).equals(f.section)) continue;
            if (!"manufacturer".equals(skip) && !f.manufacturer.isEmpty() && !str(p, "manufacturer_id").equals(f.manufacturer)) continue;
            if (cats != null && !cats.contains(str(p, "category_id"))) continue;
            if (!f.ingredient.isEmpty() && !strings(p, "ingredients").contains(f.ingredient)) continue;
            if (!f.campaign.isEmpty() && !str(store.campaignOf(p), "campaign_id").equals(f.campaign)) continue;
            out.add(p);
        }
        return out;
    }

    /** Whether the product passes the advanced values (price, formats, flavours, ingredients...). */
    static boolean passes(Store store, Map<String, Object> p, Filter f, Map<String, Object> zone) {
        if (f.priceMax > 0 && price(store, p, zone).compareTo(BigDecimal.valueOf(f.priceMax)) > 0) return false;
        if (!f.formats.isEmpty() && !f.formats.contains(str(p, "format"))) return false;
        if (!f.servings.isEmpty() && !f.servings.contains(str(p, "servings"))) return false;
        if (!f.flavors.isEmpty() && !f.flavors.contains(str(p, "flavour"))) return false;
        if (!f.campaigns.isEmpty() && !f.campaigns.contains(str(store.campaignOf(p), "campaign_id"))) return false;
        if (!f.applications.isEmpty() && Collections.disjoint(f.applications, strings(p, "applications"))) return false;
        if (!strings(p, "claims").containsAll(f.claims)) return false;
        if (!strings(p, "ingredients").containsAll(f.included)) return false;
        return Collections.disjoint(f.excluded, strings(p, "ingredients"));
    }

    static List<Map<String, Object>> filtered(Store store, Filter f, Map<String, Object> zone) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> p : basic(store, f, "")) if (passes(store, p, f, zone)) out.add(p);
        sort(store, out, f.order, zone);
        return out;
    }

    /** Order codes: 0 relevance (best sellers first), 1 price up, 2 price down, 3 name, 4 newest. */
    static void sort(Store store, List<Map<String, Object>> products, int order, Map<String, Object> zone) {
        Comparator<Map<String, Object>> c;
        switch (order) {
            case 1: c = Comparator.comparing(p -> price(store, p, zone)); break;
            case 2: c = Comparator.comparing((Map<String, Object> p) -> price(store, p, zone)).reversed(); break;
            case 3: c = Comparator.comparing(p -> str(p, "product_name")); break;
            case 4: c = Comparator.comparing((Map<String, Object> p) -> str(p, "added")).reversed(); break;
            default: c = Comparator.comparingDouble((Map<String, Object> p) -> num(p, "sales")).reversed();
        }
        products.sort(c);
    }

    /** Pages of PAGE_SIZE; each page holds the products (full) or their ids (as numbers). */
    static List<Object> pages(Store store, List<Map<String, Object>> products, Map<String, Object> zone, boolean full) {
        List<Object> pages = new ArrayList<>();
        for (int from = 0; from < products.size() || from == 0; from += PAGE_SIZE) {
            List<Object> items = new ArrayList<>();
            for (Map<String, Object> p : products.subList(from, Math.min(products.size(), from + PAGE_SIZE))) {
                items.add(full ? CatalogApi.productJson(store, p, zone) : (Object) Long.parseLong(str(p, "product_id")));
            }
            pages.add(Json.obj("page", pages.size() + 1, full ? "products" : "products_ids", items));
            if (products.isEmpty()) break;
        }
        return pages;
    }

    /**
     * The filter options the app reads (products_filters): the values applied, the orders, the
     * price bounds, and the advanced options found among the products of the basic values.
     */
    static Map<String, Object> filtersJson(Store store, Filter f, Map<String, Object> zone) {
        List<Map<String, Object>> base = basic(store, f, "");
        Map<String, Object> out = f.echo();
        List<Object> orders = new ArrayList<>();
        for (int i = 0; i < ORDERS.length; i++) orders.add(Json.obj("key", ORDERS[i], "value", i));
        out.put("order", orders);
        BigDecimal min = null, max = null;
        Map<String, Integer> formats = new LinkedHashMap<>(), servings = new LinkedHashMap<>(), flavors = new LinkedHashMap<>(),
                applications = new LinkedHashMap<>(), claims = new LinkedHashMap<>(), campaigns = new LinkedHashMap<>();
        Map<String, String> campaignNames = new LinkedHashMap<>();
        for (Map<String, Object> p : base) {
            BigDecimal price = price(store, p, zone);
            if (min == null || price.compareTo(min) < 0) min = price;
            if (max == null || price.compareTo(max) > 0) max = price;
            count(formats, str(p, "format"));
            count(servings, str(p, "servings"));
            count(flavors, str(p, "flavour"));
            for (String a : strings(p, "applications")) count(applications, a);
            for (String c : strings(p, "claims")) count(claims, c);
            Map<String, Object> campaign = store.campaignOf(p);
            if (campaign != null) {
                count(campaigns, str(campaign, "campaign_id"));
                campaignNames.put(str(campaign, "campaign_id"), str(campaign, "campaign_name"));
            }
        }
        out.put("price_max", max == null ? 0 : max.setScale(0, java.math.RoundingMode.CEILING).intValue());
        out.put("price_max_min", min == null ? 0 : min.setScale(0, java.math.RoundingMode.FLOOR).intValue());
        out.put("formats", options(formats, null, ""));
        out.put("servings", options(servings, null, " raciones"));
        out.put("flavors", options(flavors, null, ""));
        out.put("applications", options(applications, null, ""));
        out.put("claims", options(claims, null, ""));
        out.put("campaigns", options(campaigns, campaignNames, ""));
        return out;
    }

    static void count(Map<String, Integer> counts, String value) {
        if (!value.isEmpty()) counts.merge(value, 1, Integer::sum);
    }

    /** Options as FilterOption reads them: key the label shown, value the key sent back. */
    static List<Object> options(Map<String, Integer> counts, Map<String, String> names, String unit) {
        List<Object> out = new ArrayList<>();
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            String label = (names == null ? e.getKey() + unit : names.get(e.getKey())) + " (" + e.getValue() + ")";
            out.add(Json.obj("key", label, "value", e.getKey()));
        }
        return out;
    }

    /**
     * The trees of the filter tabs (FilterItem.parseTree): a root "all" with id "" and under it
     * each manufacturer, or each category with its children, counting the products of the list
     * that the other values leave.
     */
    static List<Object> manufacturerTree(Store store, Filter f) {
        List<Map<String, Object>> base = basic(store, f, "manufacturer");
        List<Object> kids = new ArrayList<>();
        for (Map<String, Object> m : store.manufacturers) {
            int n = 0;
            for (Map<String, Object> p : base) if (str(p, "manufacturer_id").equals(str(m, "manufacturer_id"))) n++;
            if (n > 0) kids.add(Json.obj("id", str(m, "manufacturer_id"), "name", str(m, "manufacturer_name"), "product_count", n));
        }
        return Collections.singletonList(Json.obj("id", "", "name", "Todas las marcas", "product_count", base.size(), "children", kids));
    }

    static List<Object> categoryTree(Store store, Filter f) {
        List<Map<String, Object>> base = basic(store, f, "category");
        return Collections.singletonList(Json.obj("id", "", "name", "Todas las categorías", "product_count", base.size(),
                "children", categoryNodes(store, base, "")));
    }

    static List<Object> categoryNodes(Store store, List<Map<String, Object>> base, String parentId) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> c : children(store, parentId)) {
            Set<String> ids = categoryAndBelow(store, str(c, "category_id"));
            int n = 0;
            for (Map<String, Object> p : base) if (ids.contains(str(p, "category_id"))) n++;
            if (n > 0) {
                out.add(Json.obj("id", str(c, "category_id"), "name", str(c, "category_name"), "product_count", n,
                        "children", categoryNodes(store, base, str(c, "category_id"))));
            }
        }
        return out;
    }

    /**
     * wsfilter/{catproducts|manproducts|ingproducts}/{id}?s=section: the products of the
     * category (with its subcategories), manufacturer or ingredient, in pages, with the filter
     * options and the trees for the filter screen.
     */
    static Reply listing(Request r, Store store, String key) {
        String id = tail(r.path);
        String section = r.query.getOrDefault("s", "");
        if (store.section(section) == null) return Reply.fail(2, "Unknown section: " + section);
        boolean known;
        switch (key) {
            case "category_id": known = store.category(id) != null; break;
            case "manufacturer_id": known = store.manufacturer(id) != null; break;
            default: known = Store.find(ingredients, "ingredient_id", id) != null;
        }
        if (!known) return Reply.fail(2, "Unknown " + key + ": " + id);
        Filter f = new Filter();
        f.section = section;
        if (key.equals("category_id")) f.category = id;
        if (key.equals("manufacturer_id")) f.manufacturer = id;
        if (key.equals("ingredient_id")) f.ingredient = id;
        Map<String, Object> zone = zone(r, store);
        return Reply.ok(Json.obj(
                "products_pages", pages(store, filtered(store, f, zone), zone, true),
                "products_filters", filtersJson(store, f, zone),
                "manufacturers", manufacturerTree(store, f),
                "categories", categoryTree(store, f)));
    }

    /** POST wsfilter/filter: the products that pass the body's values, in its order, as ids. */
    static Reply filter(Request r, Store store) {
        if (!(r.json().get("basic_values") instanceof Map)) return Reply.fail(3, "Missing basic_values");
        Filter f = Filter.fromBody(r.json());
        if (store.section(f.section) == null) return Reply.fail(2, "Unknown section: " + f.section);
        Map<String, Object> zone = zone(r, store);
        return Reply.ok(Json.obj(
                "products_pages", pages(store, filtered(store, f, zone), zone, false),
                "products_filters", filtersJson(store, f, zone)));
    }

    /** wsfilter/campaigns?s=&campaign_tag=: the products of an active campaign (id or slug). */
    static Reply campaignProducts(Request r, Store store) {
        String tag = r.query.getOrDefault("campaign_tag", "");
        Map<String, Object> campaign = store.campaign(tag);
        if (campaign == null) campaign = Store.find(store.campaigns, "slug", tag);
        if (campaign == null || !flag(campaign, "active")) return Reply.fail(2, "No active campaign " + tag);
        String section = r.query.getOrDefault("s", "");
        Map<String, Object> zone = zone(r, store);
        List<Object> products = new ArrayList<>();
        for (Map<String, Object> p : store.products) {
            if (campaign.equals(store.campaignOf(p)) && (section.isEmpty() || store.sectionOfProduct(p).equals(section))) {
                products.add(CatalogApi.productJson(store, p, zone));
            }
        }
        return Reply.ok(Json.obj("campaign_id", str(campaign, "campaign_id"), "campaign_name", str(campaign, "campaign_name"),
                "products", products));
    }

    // ---- search, last seen, featured

    /** ?q=: products whose name holds every word of the query (accents and case ignored). */
    static Reply search(Request r, Store store) {
        String[] words = plain(r.query.getOrDefault("q", "")).trim().split("\\s+");
        Map<String, Object> zone = zone(r, store);
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> p : store.products) {
            String name = plain(str(p, "product_name") + " " + str(store.manufacturer(str(p, "manufacturer_id")), "manufacturer_name"));
            boolean all = words.length > 0 && !words[0].isEmpty();
            for (String w : words) all &= name.contains(w);
            if (all) found.add(p);
        }
        sort(store, found, 0, zone);
        return Reply.ok(Json.obj("query", r.query.getOrDefault("q", ""), "product_pages", pages(store, found, zone, true)));
    }

    static String plain(String s) {
        return java.text.Normalizer.normalize(s, java.text.Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    /** The visitor's last-seen products, latest first. */
    static Reply lastSeen(Request r, Store store) {
        Store.Session s = r.session();
        List<String> ids = s.customer != null ? strings(s.customer, "last_seen")
                : seenBySession.getOrDefault(s.id, Collections.<String>emptyList());
        Map<String, Object> zone = zone(r, store);
        List<Object> products = new ArrayList<>();
        for (String id : ids) {
            Map<String, Object> p = store.product(id);
            if (p != null) products.add(CatalogApi.productJson(store, p, zone));
        }
        return Reply.ok(Json.obj("products", products));
    }

    /** ?section=: the section's best rated products (mean of 8.5 or more), best first. */
    static Reply recommended(Request r, Store store) {
        String section = r.query.getOrDefault("section", "");
        if (store.section(section) == null) return Reply.fail(2, "Unknown section: " + section);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> p : CatalogApi.productsOfSection(store, section)) {
            if (!CatalogApi.reviewMean(p).isEmpty() && Double.parseDouble(CatalogApi.reviewMean(p)) >= 8.5) out.add(p);
        }
        out.sort(Comparator.comparing((Map<String, Object> p) -> Double.parseDouble(CatalogApi.reviewMean(p))).reversed());
        return Reply.ok(productsJson(store, out, zone(r, store)));
    }

    /** ?section=: the section's newest products (as many as the shop's new_products_count). */
    static Reply newest(Request r, Store store) {
        String section = r.query.getOrDefault("section", "");
        if (store.section(section) == null) return Reply.fail(2, "Unknown section: " + section);
        List<Map<String, Object>> out = new ArrayList<>(CatalogApi.productsOfSection(store, section));
        out.sort(Comparator.comparing((Map<String, Object> p) -> str(p, "added")).reversed());
        int count = (int) num(store.shop, "new_products_count");
        return Reply.ok(productsJson(store, out.subList(0, Math.min(count, out.size())), zone(r, store)));
    }

    /** ?section=[&category=]: the best sellers of the section or of one category (and below). */
    static Reply top(Request r, Store store) {
        String section = r.query.getOrDefault("section", "");
        if (store.section(section) == null) return Reply.fail(2, "Unknown section: " + section);
        String category = r.query.getOrDefault("category", "");
        if (!category.isEmpty() && store.category(category) == null) return Reply.fail(2, "Unknown category: " + category);
        Set<String> cats = category.isEmpty() ? null : categoryAndBelow(store, category);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> p : CatalogApi.productsOfSection(store, section)) {
            if (cats == null || cats.contains(str(p, "category_id"))) out.add(p);
        }
        sort(store, out, 0, zone(r, store));
        return Reply.ok(productsJson(store, out.subList(0, Math.min(10, out.size())), zone(r, store)));
    }

    static List<Object> productsJson(Store store, List<Map<String, Object>> products, Map<String, Object> zone) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> p : products) out.add(CatalogApi.productJson(store, p, zone));
        return out;
    }

    /** The last path segment: .../categories/12 gives "12". */
    static String tail(String path) {
        String p = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        return p.substring(p.lastIndexOf('/') + 1);
    }
}
