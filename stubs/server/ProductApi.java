/*
 * Serves the product-page routes of an in-memory shop server. register binds each path to a
 * handler, and each handler reads products, sessions and customers from the shared Store and
 * answers with a Reply. Product data comes from a record's "detail" map; when a product lists no
 * options, one is built whose aid is the product id, so option lookups such as byOptionId also
 * match plain product ids. Stock alerts and better-price reports stay in static lists for the life
 * of the process, while the comparator and favourites are mutable lists kept on the session's
 * holder or customer map. register must run before product, productReviews or addReview, because
 * they read reviewData, which only register loads.
 */
package server;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static server.Store.flag;
import static server.Store.num;
import static server.Store.str;

/**
 * Stand-in for the shop's web API, product page area: v1/wsproduct/* (details, option
 * availability, stock alerts, better-price reports, reviews), v1/wsreviews/addreview, the
 * comparator (v1/wscomparator/*) and the customer's favourites, main alerts and activation mail
 * (v1/wscustomer/favourites, mainalerts, sendactivation).
 *
 * A product's page data is its record's "detail" object in data/products.json: options
 * ({aid, attribute, stock, outlet_stock, eta, campaign {name, code, title, discount_percent},
 * gifts}), stock and eta of a product
 * without options, outlet_percent, pack_items, description and nutrition. A product without
 * options has one option whose aid is the product id. Seeded reviews and the review criteria are
 * in data/product_reviews.json; customers' own reviews are their "published_reviews" (see
 * CustomerAreaApi). Favourites are the customer's "favourites" (product ids), the comparator is
 * the cart holder's "comparator" (product ids, two at most).
 */
final class ProductApi {

    private ProductApi() {
    }

    /** data/product_reviews.json: page_size, criteria and the seeded reviews. */
    static Map<String, Object> reviewData;
    /** Stock alerts asked for: {id (product or option), email, name, push_token, customer_id}. */
    static final List<Map<String, Object>> stockAlerts = new ArrayList<>();
    /** Better prices reported, as sent. */
    static final List<Map<String, Object>> bestPrices = new ArrayList<>();

    @SuppressWarnings("unchecked")
    static void register(Router router, Store store) {
        reviewData = (Map<String, Object>) CartApi.readData("product_reviews.json");
        router.get("/v1/wsproduct/product/", r -> product(r, store));
        router.get("/v1/wsproduct/product-availability/", r -> availability(r, store));
        router.post("/v1/wsproduct/stockalert", r -> stockAlert(r, store));
        router.post("/v1/wsproduct/bestprice", r -> bestPrice(r, store));
        router.get("/v1/wsproduct/productreviews/", r -> productReviews(r, store));
        router.post("/v1/wsreviews/addreview", r -> addReview(r, store));
        router.get("/v1/wscomparator/comparator", r -> Reply.ok(comparatorJson(store, comparator(r.session()))));
        router.post("/v1/wscomparator/comparator/", r -> comparatorAdd(r, store));
        router.delete("/v1/wscomparator/comparator/", r -> comparatorDelete(r, store));
        router.put("/v1/wscomparator/comparator", r -> compare(r, store));
        router.get("/v1/wscustomer/favourites", r -> favourites(r, store));
        router.post("/v1/wscustomer/favourites", r -> favourite(r, store, true));
        router.delete("/v1/wscustomer/favourites", r -> favourite(r, store, false));
        router.get("/v1/wscustomer/mainalerts", r -> mainAlerts(r));
        router.get("/v1/wscustomer/sendactivation", r -> sendActivation(r));
    }

    // ---- product data

    @SuppressWarnings("unchecked")
    static Map<String, Object> detail(Map<String, Object> p) {
        Object d = p.get("detail");
        return d instanceof Map ? (Map<String, Object>) d : new LinkedHashMap<>();
    }

    /** The product's options; a product without options has one, named by its presentation, whose aid is the product id. */
    static List<Map<String, Object>> options(Map<String, Object> p) {
        Map<String, Object> d = detail(p);
        List<Map<String, Object>> options = Store.list(d.get("options"));
        if (!options.isEmpty()) return options;
        List<Map<String, Object>> one = new ArrayList<>();
        one.add(Json.obj("aid", str(p, "product_id"), "attribute", str(p, "presentation"),
                "stock", d.containsKey("stock") ? d.get("stock") : 10L, "eta", str(d, "eta")));
        return one;
    }

    /** A list of ids (strings) in the data; empty when absent. */
    static List<?> ids(Object v) {
        return v instanceof List ? (List<?>) v : List.of();
    }

    static boolean hasOptions(Map<String, Object> p) {
        return !Store.list(detail(p).get("options")).isEmpty();
    }

    /** A pack whose contents have options is bought through the option screen. */
    static boolean packWithOptions(Store store, Map<String, Object> p) {
        for (Object item : ids(detail(p).get("pack_items"))) {
            Map<String, Object> ip = store.product(String.valueOf(item));
            if (ip != null && hasOptions(ip)) return true;
        }
        return false;
    }

    static boolean inStock(Map<String, Object> option) {
        return num(option, "stock") > 0;
    }

    static boolean inOutlet(Map<String, Object> option) {
        return num(option, "outlet_stock") > 0;
    }

    /** The product and the option an id names (an option's aid, or a product id for its only option), or null. */
    static Object[] byOptionId(Store store, String id) {
        for (Map<String, Object> p : store.products) {
            for (Map<String, Object> o : options(p)) if (str(o, "aid").equals(id)) return new Object[]{p, o};
        }
        return null;
    }

    static Map<String, Object> zone(Store store, Store.Session s) {
        Map<String, Object> z = store.zone(s.geozoneId);
        return z != null ? z : GeozoneApi.defaultZone(store);
    }

    /** The product page writes prices as "23.92€" (ProductAlertsLayout reads them back as numbers). */
    static String pagePrice(BigDecimal price, Map<String, Object> country) {
        return price.setScale(2, RoundingMode.HALF_UP).toPlainString() + str(country, "currency");
    }

    // ---- GET wsproduct/product/{id}?s=section

    static Reply product(Request r, Store store) {
        String id = r.path.substring("/v1/wsproduct/product/".length());
        Map<String, Object> p = store.product(id);
        if (p == null) return Reply.fail(404, "El producto " + id + " no existe");
        Store.Session s = r.session();
        CatalogListApi.seen(r, id);
        Map<String, Object> zone = zone(store, s);
        Map<String, Object> country = store.countryOfZone(str(zone, "geo_zone_id"));
        Map<String, Object> d = detail(p);
        Map<String, Object> json = CatalogApi.productJson(store, p, zone);
        Map<String, Object> campaign = store.campaignOf(p);
        BigDecimal full = Store.grossPrice(p, zone);
        // with a campaign (the section's, or an option's) the old price is the one before it
        BigDecimal price = CartApi.unitPrice(store, p, null, zone);
        json.put("product_price", pagePrice(price, country));
        json.put("product_old_price", price.compareTo(full) == 0 ? "" : pagePrice(full, country));
        String section = store.sectionOfProduct(p);
        json.put("section_id", section);
        json.put("section_name", str(store.section(section), "section_name"));
        json.put("product_title", str(p, "product_name"));
        json.put("product_description", d.containsKey("description") ? str(d, "description")
                : "<p>" + str(p, "product_name") + " (" + str(p, "presentation") + ")</p>");
        boolean nutritional = "1".equals(section);
        json.put("is_nutritional", nutritional);
        json.put("has_pnf", nutritional && d.get("nutrition") != null);
        json.put("free_delivery", price.doubleValue() >= num(CartApi.config, "free_delivery_from"));

        boolean available = false, outlet = false, gifts = false, attCampaign = false;
        List<Object> attCampaigns = new ArrayList<>();
        for (Map<String, Object> o : options(p)) {
            available |= inStock(o);
            outlet |= inOutlet(o);
            gifts |= !ids(o.get("gifts")).isEmpty() && inStock(o);
            if (o.get("campaign") instanceof Map && !attCampaign) {
                attCampaign = true;
                @SuppressWarnings("unchecked") Map<String, Object> c = (Map<String, Object>) o.get("campaign");
                attCampaigns.add(Json.obj("cmp_title", str(c, "title"), "cmp_image", "", "cmp_name", str(c, "name"), "cmp_code", str(c, "code")));
            }
        }
        json.put("is_outlet", outlet);
        if (outlet) {
            BigDecimal off = BigDecimal.valueOf(num(d, "outlet_percent"));
            json.put("outlet_price", pagePrice(price.subtract(price.multiply(off).movePointLeft(2)), country));
        }
        boolean pack = !ids(d.get("pack_items")).isEmpty();
        json.put("is_pack", pack);
        if (pack) {
            List<Object> items = new ArrayList<>();
            for (Object item : ids(d.get("pack_items"))) items.add(Json.obj("product_id", String.valueOf(item)));
            json.put("pack_items", items);
        }
        if (campaign != null) {
            json.put("campaigns", List.of(Json.obj("cmp_title", str(campaign, "campaign_name"), "cmp_image", str(campaign, "badge_list_url"),
                    "cmp_name", str(campaign, "campaign_name"), "cmp_code", str(campaign, "slug"))));
        } else if (attCampaign) {
            json.put("att_campaigns", attCampaigns);
        }
        json.put("icons", Json.obj("min_price", "https://api.store.example/img/icons/min-price.png",
                "shipping_24_hours", "https://api.store.example/img/icons/24-hours.png",
                "free_shipping", "https://api.store.example/img/icons/free-shipping.png"));
        Map<String, Object> first = options(p).get(0);
        String eta = "";
        for (Map<String, Object> o : options(p)) if (!str(o, "eta").isEmpty()) eta = str(o, "eta");
        json.put("display_info", Json.obj("available", available, "batch", batch(first), "expiry", expiry(first),
                "eta", available ? "" : (eta.isEmpty() ? "---" : eta), "has_attributes", hasOptions(p) || packWithOptions(store, p), "has_gifts", gifts,
                "gift_image", ""));

        List<Object> alerts = new ArrayList<>();
        if (campaign != null) {
            alerts.add(Json.obj("type", 4, "text", str(campaign, "campaign_name"),
                    "discount", "-" + (long) num(campaign, "discount_percent") + "%"));
        }
        for (Map<String, Object> o : options(p)) {
            List<Object> images = new ArrayList<>();
            List<String> names = new ArrayList<>();
            for (Object g : ids(o.get("gifts"))) {
                Map<String, Object> gift = store.product(String.valueOf(g));
                if (gift == null) continue;
                images.add(str(gift, "image_url").replace(" ", "%20"));
                names.add(str(gift, "product_name"));
            }
            if (!images.isEmpty()) {
                alerts.add(Json.obj("type", 2, "text", "Regalo con " + str(o, "attribute") + ": " + String.join(", ", names), "gifts_imgs", images));
                break;
            }
        }
        if (!alerts.isEmpty()) json.put("product_alert", alerts);

        List<Map<String, Object>> reviews = reviewsOf(store, id, null);
        if (!reviews.isEmpty()) {
            List<Object> means = new ArrayList<>();
            List<Map<String, Object>> criteria = Store.list(reviews.get(0).get("criteria_review_values"));
            for (int i = 0; i < criteria.size(); i++) {
                double sum = 0;
                for (Map<String, Object> rv : reviews) sum += Double.parseDouble(str(Store.list(rv.get("criteria_review_values")).get(i), "criteria_value"));
                means.add(Json.obj("criteria_name", str(criteria.get(i), "criteria_name"), "criteria_value", oneDecimal(sum / reviews.size())));
            }
            json.put("reviews_mean_values", Json.obj("product_mean", oneDecimal(mean(reviews)), "reviews_count", reviews.size(),
                    "criteria_means", means));
        }
        if (s.customer != null) {
            json.put("is_favourite", favouriteIds(s.customer).contains(id));
            for (Map<String, Object> pending : Store.list(CustomerAreaApi.pendingReviews(store, s))) {
                if (!str(pending, "product_id").equals(id)) continue;
                Map<String, Object> data = new LinkedHashMap<>(pending);
                if (Store.list(data.get("criteria_template")).isEmpty()) data.put("criteria_template", reviewData.get("criteria"));
                json.put("customer_review_data", data);
            }
        }
        return Reply.ok(json);
    }

    static String batch(Map<String, Object> option) {
        return "L" + str(option, "aid").replace("-", "");
    }

    static String expiry(Map<String, Object> option) {
        return "12/2027";
    }

    static String oneDecimal(double v) {
        return String.format(Locale.ROOT, "%.1f", v);
    }

    // ---- GET wsproduct/product-availability/{id}[?g=true]

    /** The options as AttributeSet reads them: stock, batch and expiry, outlet, campaign, gifts; the first one in stock is the default. */
    static List<Object> attributeList(Store store, Store.Session s, Map<String, Object> p, Map<String, Object> zone, boolean plain) {
        List<Object> out = new ArrayList<>();
        boolean defaultGiven = false;
        for (Map<String, Object> o : options(p)) {
            boolean outlet = !plain && inOutlet(o);
            boolean available = inStock(o) || outlet;
            Map<String, Object> a = Json.obj("attribute", str(o, "attribute"), "aid", str(o, "aid"), "available", available,
                    "alert_registered", !available && alerted(s, str(o, "aid")),
                    "batch", batch(o), "expiry", expiry(o), "batch_outlet", batch(o) + "OUT", "expiry_outlet", "03/2027",
                    "eta", str(o, "eta"), "is_outlet", outlet, "is_default", available && !defaultGiven);
            defaultGiven |= available;
            if (!plain && o.get("campaign") instanceof Map) a.put("campaign", o.get("campaign"));
            if (!plain && !ids(o.get("gifts")).isEmpty()) {
                List<Object> gifts = new ArrayList<>();
                for (Object g : ids(o.get("gifts"))) {
                    Map<String, Object> gift = store.product(String.valueOf(g));
                    if (gift == null) continue;
                    Map<String, Object> gj = CatalogApi.productJson(store, gift, zone);
                    gj.put("availability", List.of(Json.obj("product_id", str(gift, "product_id"),
                            "attribute_list", attributeList(store, s, gift, zone, true))));
                    gifts.add(gj);
                }
                a.put("gifts", gifts);
            }
            out.add(a);
        }
        return out;
    }

    static Reply availability(Request r, Store store) {
        String id = r.path.substring("/v1/wsproduct/product-availability/".length());
        Map<String, Object> p = store.product(id);
        if (p == null) return Reply.fail(404, "El producto " + id + " no existe");
        Store.Session s = r.session();
        Map<String, Object> zone = zone(store, s);
        // the checkout's gifts step asks for the plain options (?g=true): no outlet, gifts or packs
        boolean plain = "true".equals(r.query.get("g"));
        Map<String, Object> d = detail(p);
        List<Object> availability = new ArrayList<>();
        List<Object> packItems = new ArrayList<>();
        boolean pack = !plain && !ids(d.get("pack_items")).isEmpty();
        if (pack) {
            for (Object item : ids(d.get("pack_items"))) {
                Map<String, Object> ip = store.product(String.valueOf(item));
                if (ip == null) continue;
                packItems.add(CatalogApi.productJson(store, ip, zone));
                availability.add(Json.obj("product_id", str(ip, "product_id"), "attribute_list", attributeList(store, s, ip, zone, true)));
            }
        } else {
            availability.add(Json.obj("product_id", id, "attribute_list", attributeList(store, s, p, zone, plain)));
        }
        List<Object> outlet = new ArrayList<>();
        boolean gifts = false;
        for (Map<String, Object> o : options(p)) {
            if (!plain && inOutlet(o)) outlet.add(str(o, "aid"));
            gifts |= !plain && !ids(o.get("gifts")).isEmpty();
        }
        Map<String, Object> reply = Json.obj("product_id", id, "is_pack", pack, "has_gifts", gifts && !pack, "outlet", outlet,
                "att_opt_name", hasOptions(p) ? str(d, "options_name") : null, "availability", availability);
        if (pack) reply.put("pack_items", packItems);
        return Reply.ok(reply);
    }

    // ---- POST wsproduct/stockalert

    static boolean alerted(Store.Session s, String id) {
        for (Map<String, Object> a : stockAlerts) {
            if (!str(a, "id").equals(id)) continue;
            if (s.customer != null && str(a, "customer_id").equals(str(s.customer, "id"))) return true;
            if (str(a, "session").equals(s.id)) return true;
        }
        return false;
    }

    /** Body {pid | aid, email?, name?, push_token?}: a product or option out of stock is watched for that email or device. */
    static Reply stockAlert(Request r, Store store) {
        String id = r.json().containsKey("pid") ? r.field("pid") : r.field("aid");
        Map<String, Object> p = r.json().containsKey("pid") ? store.product(id) : null;
        Map<String, Object> option = null;
        if (p == null) {
            Object[] found = byOptionId(store, id);
            if (found == null) return Reply.fail(1, "El producto " + id + " no existe");
            @SuppressWarnings("unchecked") Map<String, Object> fp = (Map<String, Object>) found[0];
            @SuppressWarnings("unchecked") Map<String, Object> fo = (Map<String, Object>) found[1];
            p = fp;
            option = fo;
        }
        String email = r.field("email").trim();
        String token = r.field("push_token");
        if (email.isEmpty() && token.isEmpty()) return Reply.fail(2, "Indica un email o activa las notificaciones");
        if (!email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return Reply.fail(3, "El email " + email + " no es válido");
        boolean available = false;
        for (Map<String, Object> o : option != null ? List.of(option) : options(p)) available |= inStock(o);
        String name = str(p, "product_name") + (option != null && hasOptions(p) ? " " + str(option, "attribute") : "");
        if (available) return Reply.fail(4, name + " ya está disponible");
        Store.Session s = r.session();
        stockAlerts.add(Json.obj("id", id, "email", email, "name", r.field("name"), "push_token", token,
                "customer_id", s.customer == null ? "" : str(s.customer, "id"), "session", s.id));
        return Reply.ok(Json.obj("msg", "Te avisaremos cuando " + name + " vuelva a estar disponible"));
    }

    // ---- POST wsproduct/bestprice

    /** Body {pid, email, telephone, product_url, best_price_found, units}: a lower price seen elsewhere is recorded. */
    static Reply bestPrice(Request r, Store store) {
        Map<String, Object> p = store.product(r.field("pid"));
        if (p == null) return Reply.fail(1, "El producto " + r.field("pid") + " no existe");
        String email = r.field("email").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return Reply.fail(2, "Indica un email válido");
        if (r.field("product_url").trim().isEmpty()) return Reply.fail(3, "Indica dónde has visto el precio");
        BigDecimal found;
        long units;
        try {
            found = new BigDecimal(r.field("best_price_found").trim().replace(',', '.').replace("€", "").trim());
            units = Long.parseLong(r.field("units").trim());
        } catch (NumberFormatException bad) {
            return Reply.fail(4, "El precio y las unidades deben ser números");
        }
        if (units < 1 || found.signum() <= 0) return Reply.fail(4, "El precio y las unidades deben ser mayores que cero");
        Store.Session s = r.session();
        Map<String, Object> zone = zone(store, s);
        BigDecimal ours = CartApi.unitPrice(store, p, null, zone);
        Map<String, Object> country = store.countryOfZone(str(zone, "geo_zone_id"));
        if (found.compareTo(ours) >= 0) {
            return Reply.fail(5, "Nuestro precio (" + Store.priceText(ours, country) + ") ya es igual o menor");
        }
        bestPrices.add(new LinkedHashMap<>(r.json()));
        return Reply.ok("Gracias. Revisaremos el precio de " + str(p, "product_name") + " (" + Store.priceText(found, country)
                + ") y te escribiremos a " + email);
    }

    // ---- reviews

    static double mean(Map<String, Object> review) {
        double sum = 0;
        List<Map<String, Object>> values = Store.list(review.get("criteria_review_values"));
        for (Map<String, Object> v : values) sum += Double.parseDouble(str(v, "criteria_value"));
        return values.isEmpty() ? 0 : sum / values.size();
    }

    static double mean(List<Map<String, Object>> reviews) {
        double sum = 0;
        for (Map<String, Object> rv : reviews) sum += mean(rv);
        return reviews.isEmpty() ? 0 : sum / reviews.size();
    }

    /** A product's reviews (seeded and the customers' own), newest first, of one option when attr is given. */
    static List<Map<String, Object>> reviewsOf(Store store, String productId, String attr) {
        List<Map<String, Object>> all = new ArrayList<>();
        Map<String, Object> p = store.product(productId);
        for (Map<String, Object> seed : Store.list(reviewData.get("reviews"))) {
            if (!str(seed, "product_id").equals(productId)) continue;
            List<Object> criteria = new ArrayList<>();
            List<?> values = (List<?>) seed.get("values");
            List<Map<String, Object>> names = Store.list(reviewData.get("criteria"));
            for (int i = 0; i < values.size(); i++) {
                criteria.add(Json.obj("criteria_name", str(names.get(i), "criteria_name"), "criteria_value", String.valueOf(values.get(i))));
            }
            Map<String, Object> rv = Json.obj("product_id", productId, "customer_name", str(seed, "customer_name"),
                    "review_date", str(seed, "review_date"), "comment", str(seed, "comment"), "attribute_id", str(seed, "attribute_id"),
                    "criteria_review_values", criteria);
            Object[] option = byOptionId(store, str(seed, "attribute_id"));
            if (option != null && hasOptions(p)) {
                @SuppressWarnings("unchecked") Map<String, Object> o = (Map<String, Object>) option[1];
                rv.put("attribute_name", str(detail(p), "options_name"));
                rv.put("option_name", str(detail(p), "options_name"));
                rv.put("option_value", str(o, "attribute"));
            }
            all.add(rv);
        }
        for (Map<String, Object> c : store.customers) {
            for (Map<String, Object> own : Store.list(c.get("published_reviews"))) {
                if (!str(own, "product_id").equals(productId)) continue;
                Map<String, Object> rv = new LinkedHashMap<>(own);
                String last = str(c, "lastname");
                rv.put("customer_name", str(c, "firstname") + (last.isEmpty() ? "" : " " + last.charAt(0) + "."));
                all.add(rv);
            }
        }
        if (attr != null) all.removeIf(rv -> !str(rv, "attribute_id").equals(attr));
        all.sort((a, b) -> str(b, "review_date").compareTo(str(a, "review_date")));
        return all;
    }

    /** GET wsproduct/productreviews/{id}?page=n[&attr=option]: a page of reviews, the filter's options with counts, and the mean. */
    static Reply productReviews(Request r, Store store) {
        String id = r.path.substring("/v1/wsproduct/productreviews/".length());
        Map<String, Object> p = store.product(id);
        if (p == null) return Reply.fail(404, "El producto " + id + " no existe");
        int page;
        try {
            page = Integer.parseInt(r.query.getOrDefault("page", "1"));
        } catch (NumberFormatException bad) {
            return Reply.fail(1, "Página no válida");
        }
        String attr = r.query.get("attr");
        List<Map<String, Object>> reviews = reviewsOf(store, id, attr == null || attr.isEmpty() ? null : attr);
        int size = (int) num(reviewData, "page_size");
        List<Object> rows = new ArrayList<>();
        for (int i = (page - 1) * size; i >= 0 && i < Math.min(page * size, reviews.size()); i++) {
            Map<String, Object> rv = new LinkedHashMap<>(reviews.get(i));
            rv.put("mean_review_value", oneDecimal(mean(reviews.get(i))));
            rows.add(rv);
        }
        List<Object> attributes = new ArrayList<>();
        if (hasOptions(p)) {
            List<Map<String, Object>> every = reviewsOf(store, id, null);
            for (Map<String, Object> o : options(p)) {
                int count = 0;
                for (Map<String, Object> rv : every) if (str(rv, "attribute_id").equals(str(o, "aid"))) count++;
                if (count > 0) attributes.add(Json.obj("attr_name", str(o, "attribute"), "attr_id", str(o, "aid"), "attr_count", count));
            }
        }
        return Reply.ok(Json.obj("customer_reviews", rows, "total_reviews", reviews.size(),
                "total_pages", (reviews.size() + size - 1) / size, "attr_mean", reviews.isEmpty() ? "" : oneDecimal(mean(reviews)),
                "attributes", attributes));
    }

    /**
     * Body {comment, attribute_id, criteria: [{criteria_id, value}]}: the logged-in customer's review
     * of a product of a delivered order (its pending review, see CustomerAreaApi). Every criterion
     * must be rated 0 to 10; the review is published and its mean joins the product's ratings.
     */
    static Reply addReview(Request r, Store store) {
        Store.Session s = r.session();
        if (s.customer == null) return Reply.fail(-1, "Inicia sesión para valorar productos");
        List<Map<String, Object>> criteria = Store.list(r.json().get("criteria"));
        if (criteria.isEmpty()) return Reply.fail(2, "Valora todos los criterios");
        for (Map<String, Object> k : criteria) {
            Object v = k.get("value");
            if (!(v instanceof Number) || ((Number) v).doubleValue() < 0 || ((Number) v).doubleValue() > 10) {
                return Reply.fail(2, "Cada criterio se valora de 0 a 10");
            }
        }
        Map<String, Object> review = CustomerAreaApi.reviewSent(store, s, r.json());
        if (review == null) return Reply.fail(3, "No tienes ninguna valoración pendiente de este producto");
        List<Map<String, Object>> names = Store.list(reviewData.get("criteria"));
        List<Map<String, Object>> stored = Store.list(review.get("criteria_review_values"));
        for (int i = 0; i < stored.size() && i < criteria.size(); i++) {
            if (str(stored.get(i), "criteria_name").isEmpty()) {
                stored.get(i).put("criteria_name", str(Store.find(names, "criteria_id", str(criteria.get(i), "criteria_id")), "criteria_name"));
            }
        }
        Map<String, Object> p = store.product(str(review, "product_id"));
        if (p != null) {
            List<Object> ratings = p.get("ratings") instanceof List ? new ArrayList<>((List<?>) p.get("ratings")) : new ArrayList<>();
            ratings.add(mean(review));
            p.put("ratings", ratings);
        }
        return Reply.ok(Json.obj("msg", "Gracias por tu valoración", "product_id", str(review, "product_id")));
    }

    // ---- comparator

    @SuppressWarnings("unchecked")
    static List<String> comparator(Store.Session s) {
        Map<String, Object> holder = CartApi.holder(s);
        if (!(holder.get("comparator") instanceof List)) holder.put("comparator", new ArrayList<String>());
        return (List<String>) holder.get("comparator");
    }

    static Map<String, Object> comparatorJson(Store store, List<String> ids) {
        List<Object> items = new ArrayList<>();
        for (String id : ids) {
            Map<String, Object> p = store.product(id);
            items.add(Json.obj("product_id", id, "product_name", str(p, "product_name"), "product_image", str(p, "image_url")));
        }
        return Json.obj("items", items);
    }

    /** POST comparator/{id} adds (a full comparator answers error_code -1), POST comparator/{old}/{new} replaces. */
    static Reply comparatorAdd(Request r, Store store) {
        String[] ids = r.path.substring("/v1/wscomparator/comparator/".length()).split("/");
        List<String> list = comparator(r.session());
        String added = ids[ids.length - 1];
        if (store.product(added) == null) return Reply.fail(1, "El producto " + added + " no existe");
        if (list.contains(added)) {
            return Reply.json(200, Json.obj("result", Json.obj("error", true, "code", 2, "error_code", 2,
                    "description", "El producto ya está en el comparador"), "response", comparatorJson(store, list)));
        }
        if (ids.length == 2) {
            int at = list.indexOf(ids[0]);
            if (at < 0) return Reply.fail(3, "El producto " + ids[0] + " no está en el comparador");
            list.set(at, added);
        } else if (list.size() >= 2) {
            return Reply.json(200, Json.obj("result", Json.obj("error", true, "code", -1, "error_code", -1,
                    "description", "El comparador está lleno"), "response", comparatorJson(store, list)));
        } else {
            list.add(added);
        }
        return Reply.ok(comparatorJson(store, list));
    }

    static Reply comparatorDelete(Request r, Store store) {
        String id = r.path.substring("/v1/wscomparator/comparator/".length());
        List<String> list = comparator(r.session());
        if (!list.remove(id)) return Reply.fail(3, "El producto " + id + " no está en el comparador");
        return Reply.ok(comparatorJson(store, list));
    }

    /** PUT comparator, body {pid, aid}: one product's column: header (pnf), price (prc) and its options (att). */
    @SuppressWarnings("unchecked")
    static Reply compare(Request r, Store store) {
        Map<String, Object> p = store.product(r.field("pid"));
        if (p == null) return Reply.fail(1, "El producto " + r.field("pid") + " no existe");
        Store.Session s = r.session();
        Map<String, Object> zone = zone(store, s);
        Map<String, Object> country = store.countryOfZone(str(zone, "geo_zone_id"));
        Map<String, Object> campaign = store.campaignOf(p);
        BigDecimal full = Store.grossPrice(p, zone);
        BigDecimal price = campaign == null ? full : Store.discounted(full, campaign);
        String aid = r.field("aid");
        List<Object> att = new ArrayList<>();
        for (Map<String, Object> o : options(p)) {
            att.add(Json.obj("id", str(o, "aid"), "value", str(o, "attribute")));
            if (aid.isEmpty() && inStock(o)) aid = str(o, "aid");
        }
        if (aid.isEmpty()) aid = str(options(p).get(0), "aid");
        Map<String, Object> n = detail(p).get("nutrition") instanceof Map ? (Map<String, Object>) detail(p).get("nutrition") : Json.obj();
        Map<String, Object> pnf = Json.obj("image", str(p, "image_url").replace(" ", "%20"), "product_name", str(p, "product_name"),
                "product_rating", CatalogApi.reviewMean(p));
        String[][] keys = {{"serving_size", "serving_size"}, {"serving_per_container", "servings_per_container"}, {"rda", "rda"},
                {"calories", "calories"}, {"protein", "protein"}, {"total_carbohydrate", "total_carbohydrate"}, {"sugars", "sugars"},
                {"dietary_fiber", "dietary_fiber"}, {"total_fat", "total_fat"}, {"saturated_fat", "saturated_fat"},
                {"sodium", "sodium"}, {"how_to_use", "how_to_use"}};
        for (String[] k : keys) pnf.put("product_nutrition_fact_" + k[0], n.containsKey(k[1]) ? str(n, k[1]) : null);
        pnf.put("product_storages", n.containsKey("storage") ? str(n, "storage") : null);
        pnf.put("product_allergies", n.containsKey("allergies") ? str(n, "allergies") : null);
        pnf.put("product_claims", p.get("claims") instanceof List ? String.join(", ", (List<String>) p.get("claims")) : null);
        pnf.put("main_ingredients", n.containsKey("main_ingredients") ? n.get("main_ingredients") : List.of());
        String digits = price.setScale(2, RoundingMode.HALF_UP).toPlainString();
        String old = campaign == null ? "" : full.setScale(2, RoundingMode.HALF_UP).toPlainString();
        if (",".equals(str(country, "decimal_separator"))) {
            digits = digits.replace('.', ',');
            old = old.replace('.', ',');
        }
        return Reply.ok(Json.obj("pid", str(p, "product_id"), "aid", aid, "pnf", pnf,
                "prc", Json.obj("price", digits, "old_price", old, "currency", str(country, "currency")), "att", att));
    }

    // ---- favourites, main alerts, activation

    @SuppressWarnings("unchecked")
    static List<String> favouriteIds(Map<String, Object> customer) {
        if (!(customer.get("favourites") instanceof List)) customer.put("favourites", new ArrayList<String>());
        return (List<String>) customer.get("favourites");
    }

    static Reply favourites(Request r, Store store) {
        Store.Session s = r.session();
        if (s.customer == null) return Reply.fail(-1, "Inicia sesión para ver tus favoritos");
        Map<String, Object> zone = zone(store, s);
        List<Object> out = new ArrayList<>();
        for (String id : favouriteIds(s.customer)) {
            Map<String, Object> p = store.product(id);
            if (p != null) out.add(CatalogApi.productJson(store, p, zone));
        }
        return Reply.ok(Json.obj("favourites", out, "num_fav", out.size()));
    }

    /** POST {product_id} adds a favourite, DELETE ?product_id= removes it; both answer the new count. */
    static Reply favourite(Request r, Store store, boolean add) {
        Store.Session s = r.session();
        if (s.customer == null) return Reply.fail(-1, "Inicia sesión para guardar favoritos");
        String id = add ? r.field("product_id") : r.query.getOrDefault("product_id", "");
        Map<String, Object> p = store.product(id);
        if (p == null) return Reply.fail(1, "El producto " + id + " no existe");
        List<String> ids = favouriteIds(s.customer);
        if (add == ids.contains(id)) {
            return Reply.fail(2, add ? "El producto ya está en tus favoritos" : "El producto no está en tus favoritos");
        }
        if (add) ids.add(id);
        else ids.remove(id);
        return Reply.ok(Json.obj("num_fav", ids.size(), "msg", add ? "Añadido a tus favoritos" : "Eliminado de tus favoritos"));
    }

    /** What the customer's account lacks: an activated email, an address, a phone, a birth date; and the stored cards. */
    static Reply mainAlerts(Request r) {
        Map<String, Object> c = r.session().customer;
        if (c == null) return Reply.fail(-1, "Inicia sesión para ver tus avisos");
        return Reply.ok(Json.obj("status", Json.obj("is_mail_valid", flag(c, "active"),
                "is_address_valid", !Store.list(c.get("addresses")).isEmpty(),
                "is_phone_valid", !str(c, "telephone").trim().isEmpty(),
                "is_dob_valid", !str(c, "dob").trim().isEmpty(),
                "num_cc_tokens", Store.list(c.get("cards")).size())));
    }

    /** Sends the activation mail again to a customer whose account is not active (counted on the customer). */
    static Reply sendActivation(Request r) {
        Map<String, Object> c = r.session().customer;
        if (c == null) return Reply.fail(-1, "Inicia sesión para activar tu cuenta");
        if (flag(c, "active")) return Reply.fail(1, "Tu cuenta ya está activada");
        c.put("activation_mails", (long) num(c, "activation_mails") + 1);
        return Reply.ok(Json.obj("msg", "Te hemos enviado el email de activación a " + str(c, "email")));
    }
}
