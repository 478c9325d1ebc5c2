package server;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the shop's web API: its state, in memory, seeded from the JSON files of the data
 * directory (one file per kind of record). Records stay plain maps as read; the handlers build
 * the replies from them.
 */
final class Store {

    /** A visitor's session, named by the "Symerix" header. */
    static final class Session {
        final String id;
        String geozoneId;
        /** The logged-in customer, null for a guest. */
        Map<String, Object> customer;

        Session(String id) {
            this.id = id;
        }
    }

    final Map<String, Object> shop;
    final List<Map<String, Object>> countries;
    final List<Map<String, Object>> sections;
    final List<Map<String, Object>> categories;
    final List<Map<String, Object>> manufacturers;
    final List<Map<String, Object>> products;
    final List<Map<String, Object>> campaigns;
    final List<Map<String, Object>> sliders;
    final List<Map<String, Object>> customers;
    /** Every customer's orders, as the order screens read them; checkout adds to it. */
    final List<Map<String, Object>> orders;

    final Map<String, Session> sessions = new LinkedHashMap<>();
    /** Push registrations by device id: the latest token and status each device sent. */
    final Map<String, Map<String, Object>> pushDevices = new LinkedHashMap<>();

    private final SecureRandom random = new SecureRandom();

    @SuppressWarnings("unchecked")
    Store(Path dir) throws IOException {
        shop = (Map<String, Object>) read(dir, "shop.json");
        countries = list(read(dir, "geozones.json"));
        sections = list(read(dir, "sections.json"));
        categories = list(read(dir, "categories.json"));
        manufacturers = list(read(dir, "manufacturers.json"));
        products = list(read(dir, "products.json"));
        campaigns = list(read(dir, "campaigns.json"));
        sliders = list(read(dir, "sliders.json"));
        customers = new ArrayList<>(list(read(dir, "customers.json")));
        orders = new ArrayList<>(list(read(dir, "orders.json")));
    }

    private static Object read(Path dir, String name) throws IOException {
        return Json.parse(new String(Files.readAllBytes(dir.resolve(name)), StandardCharsets.UTF_8));
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> list(Object v) {
        if (!(v instanceof List)) return Collections.emptyList();
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : (List<Object>) v) if (o instanceof Map) out.add((Map<String, Object>) o);
        return out;
    }

    Session newSession() {
        String id = String.format("%016x%016x", random.nextLong(), random.nextLong());
        Session s = new Session(id);
        sessions.put(id, s);
        return s;
    }

    // ---- reading records

    static String str(Map<String, Object> m, String key) {
        Object v = m == null ? null : m.get(key);
        return v == null ? "" : String.valueOf(v);
    }

    static double num(Map<String, Object> m, String key) {
        Object v = m == null ? null : m.get(key);
        return v instanceof Number ? ((Number) v).doubleValue() : 0;
    }

    static boolean flag(Map<String, Object> m, String key) {
        return m != null && Boolean.TRUE.equals(m.get(key));
    }

    static Map<String, Object> find(List<Map<String, Object>> records, String key, String value) {
        for (Map<String, Object> r : records) if (str(r, key).equals(value)) return r;
        return null;
    }

    Map<String, Object> section(String id) {
        return find(sections, "section_id", id);
    }

    Map<String, Object> category(String id) {
        return find(categories, "category_id", id);
    }

    Map<String, Object> manufacturer(String id) {
        return find(manufacturers, "manufacturer_id", id);
    }

    Map<String, Object> product(String id) {
        return find(products, "product_id", id);
    }

    Map<String, Object> campaign(String id) {
        return find(campaigns, "campaign_id", id);
    }

    /** A geozone (not a country header), or null. */
    Map<String, Object> zone(String id) {
        for (Map<String, Object> c : countries) {
            Map<String, Object> z = find(list(c.get("geo_zones")), "geo_zone_id", id);
            if (z != null) return z;
        }
        return null;
    }

    Map<String, Object> countryOfZone(String zoneId) {
        for (Map<String, Object> c : countries) {
            if (find(list(c.get("geo_zones")), "geo_zone_id", zoneId) != null) return c;
        }
        return null;
    }

    /** The section a product is listed in: its category's. */
    String sectionOfProduct(Map<String, Object> product) {
        return str(category(str(product, "category_id")), "section_id");
    }

    /** The active campaign of a section that includes the product, or null. */
    Map<String, Object> campaignOf(Map<String, Object> product) {
        for (Map<String, Object> c : campaigns) {
            if (flag(c, "active") && c.get("products") instanceof List
                    && ((List<?>) c.get("products")).contains(str(product, "product_id"))) return c;
        }
        return null;
    }

    // ---- prices

    /** The price a buyer in the geozone pays before any campaign: the net price plus its VAT. */
    static BigDecimal grossPrice(Map<String, Object> product, Map<String, Object> zone) {
        BigDecimal net = BigDecimal.valueOf(num(product, "net_price"));
        BigDecimal vat = BigDecimal.valueOf(num(zone, "vat_percent"));
        return net.add(net.multiply(vat).movePointLeft(2)).setScale(2, RoundingMode.HALF_UP);
    }

    static BigDecimal discounted(BigDecimal price, Map<String, Object> campaign) {
        BigDecimal off = BigDecimal.valueOf(num(campaign, "discount_percent"));
        return price.subtract(price.multiply(off).movePointLeft(2)).setScale(2, RoundingMode.HALF_UP);
    }

    /** A price as the country writes it, e.g. "29,90 €". */
    static String priceText(BigDecimal price, Map<String, Object> country) {
        String digits = price.setScale(2, RoundingMode.HALF_UP).toPlainString();
        if (",".equals(str(country, "decimal_separator"))) digits = digits.replace('.', ',');
        return digits + " " + str(country, "currency");
    }
}
