/*
 * Keeps shopping carts in memory and serves the cart routes that register binds on the router;
 * register must run first, since it loads the cart.json config that coupon lookup and every Totals
 * read. A logged-in customer's lines and coupon sit in the customer map, and a guest's sit in a
 * map keyed by session id; at log-in, moveGuestCart appends the guest lines to the customer's
 * without merging equal ones. Item ids come from one static counter shared by all carts. Add,
 * update, remove and coupon handlers change the lines, and cartJson rebuilds a Totals on each
 * call, pricing each line for the session's geozone, then delivery, coupon, VIP discount and the
 * grand total.
 */
package server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static server.Store.flag;
import static server.Store.str;

/**
 * Stand-in for the shop's web API, cart area: v1/wscart/*. The cart is the logged-in customer's
 * own (kept in the customer map under "cart", with "cart_coupon") or, for a guest, the session's.
 * Lines hold product, option, units, pack contents and gifts; prices come from the catalogue for
 * the session's geozone, and the totals (lines, delivery, coupon, VIP discount) are computed on
 * every reply. Coupons and delivery rules are in data/cart.json.
 */
final class CartApi {

    private CartApi() {
    }

    /** data/cart.json: currency, delivery rules, footer images and coupons. */
    static Map<String, Object> config;
    /** Guests' carts by session id (a customer's cart lives in the customer map). */
    private static final Map<String, Map<String, Object>> guests = new LinkedHashMap<>();
    private static int nextItemId = 1;

    @SuppressWarnings("unchecked")
    static void register(Router router, Store store) {
        config = (Map<String, Object>) readData("cart.json");
        router.post("/v1/wscart/cart", r -> add(r, store));
        router.get("/v1/wscart/cart", r -> Reply.ok(cartJson(store, r.session())));
        router.put("/v1/wscart/cart/", r -> update(r, store));
        router.delete("/v1/wscart/cart/", r -> remove(r, store));
        router.post("/v1/wscart/enablecoupon", r -> enableCoupon(r, store));
    }

    static Object readData(String name) {
        try {
            return Json.parse(new String(Files.readAllBytes(Paths.get(System.getProperty("stub.data", "stubs/server/data"), name)),
                    StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Where the session's cart is kept: the customer map, or the guest session's own map. */
    static Map<String, Object> holder(Store.Session s) {
        if (s.customer != null) return s.customer;
        return guests.computeIfAbsent(s.id, k -> new LinkedHashMap<>());
    }

    /** At log-in: the guest session's cart lines go into the customer's cart. */
    static void moveGuestCart(Store.Session s, Map<String, Object> customer) {
        Map<String, Object> guest = guests.remove(s.id);
        if (guest != null) lines(customer).addAll(lines(guest));
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> lines(Map<String, Object> holder) {
        Object v = holder.get("cart");
        if (!(v instanceof List)) {
            v = new ArrayList<Map<String, Object>>();
            holder.put("cart", v);
        }
        return (List<Map<String, Object>>) v;
    }

    /** The geozone prices are given for: the session's, else the default one. */
    static Map<String, Object> zone(Store store, Store.Session s) {
        Map<String, Object> z = store.zone(s.geozoneId);
        if (z != null) return z;
        for (Map<String, Object> c : store.countries) {
            for (Map<String, Object> zz : Store.list(c.get("geo_zones"))) if (flag(zz, "is_default")) return zz;
        }
        return null;
    }

    /**
     * The price one unit of the product's option costs in the zone: the discount of its section's
     * campaign included, else that of the option's own campaign (for a null option, of the first
     * option with one).
     */
    @SuppressWarnings("unchecked")
    static BigDecimal unitPrice(Store store, Map<String, Object> product, String aid, Map<String, Object> zone) {
        BigDecimal full = Store.grossPrice(product, zone);
        Map<String, Object> campaign = store.campaignOf(product);
        for (Map<String, Object> o : ProductApi.options(product)) {
            if (campaign == null && (aid == null || aid.equals(str(o, "aid"))) && o.get("campaign") instanceof Map) {
                campaign = (Map<String, Object>) o.get("campaign");
            }
        }
        return campaign == null ? full : Store.discounted(full, campaign);
    }

    /** Body {product_id, attribute_id, attribute_desc, units, is_outlet, is_gift, is_pack, pack[], gifts[]}: adds a line; replies the item count. */
    static Reply add(Request r, Store store) {
        Store.Session s = r.session();
        Map<String, Object> product = store.product(r.field("product_id"));
        if (product == null) return Reply.fail(1, "Unknown product: " + r.field("product_id"));
        long units = r.json().get("units") instanceof Number ? ((Number) r.json().get("units")).longValue() : 1;
        if (units < 1) return Reply.fail(2, "The quantity must be at least 1");
        boolean gift = Boolean.TRUE.equals(r.json().get("is_gift"));
        boolean pack = Boolean.TRUE.equals(r.json().get("is_pack"));
        Map<String, Object> holder = holder(s);
        if (gift) {
            // a gift paid with points: only a customer has points, and they must reach
            if (s.customer == null) return Reply.fail(-1, "Log in to choose gifts");
            Map<String, Object> offer = OrderApi.giftOffer(str(product, "product_id"));
            if (offer == null) return Reply.fail(3, "This product is not a gift");
            long cost = (long) Store.num(offer, "points") * units;
            if (OrderApi.usedPoints(holder) + cost > OrderApi.points(s.customer)) {
                return Reply.fail(4, "You do not have enough points for this gift");
            }
        }
        List<Map<String, Object>> lines = lines(holder);
        Map<String, Object> same = null;
        for (Map<String, Object> l : lines) {
            if (!pack && !flag(l, "is_pack") && str(l, "product_id").equals(r.field("product_id"))
                    && str(l, "attribute_id").equals(r.field("attribute_id")) && flag(l, "is_gift") == gift
                    && flag(l, "is_outlet") == Boolean.TRUE.equals(r.json().get("is_outlet"))) same = l;
        }
        if (same != null) {
            same.put("units", (long) Store.num(same, "units") + units);
        } else {
            lines.add(Json.obj("item_id", String.valueOf(nextItemId++), "product_id", r.field("product_id"),
                    "attribute_id", r.field("attribute_id"), "attribute_desc", r.field("attribute_desc"),
                    "units", units, "is_outlet", Boolean.TRUE.equals(r.json().get("is_outlet")), "is_gift", gift,
                    "is_pack", pack, "pack", Store.list(r.json().get("pack")), "gifts", Store.list(r.json().get("gifts"))));
        }
        return Reply.ok(itemCount(holder));
    }

    static long itemCount(Map<String, Object> holder) {
        long n = 0;
        for (Map<String, Object> l : lines(holder)) n += (long) Store.num(l, "units");
        return n;
    }

    static Map<String, Object> line(Map<String, Object> holder, String itemId) {
        return Store.find(lines(holder), "item_id", itemId);
    }

    /** PUT wscart/cart/{item_id}, body {quantity}: the line's new units (at least 1). */
    static Reply update(Request r, Store store) {
        Store.Session s = r.session();
        Map<String, Object> line = line(holder(s), r.path.substring("/v1/wscart/cart/".length()));
        if (line == null) return Reply.fail(2, "This product is no longer in your cart");
        Object q = r.json().get("quantity");
        if (!(q instanceof Number) || ((Number) q).longValue() < 1) return Reply.fail(1, "The quantity must be at least 1");
        if (flag(line, "is_gift") && s.customer != null) {
            Map<String, Object> offer = OrderApi.giftOffer(str(line, "product_id"));
            long extra = (((Number) q).longValue() - (long) Store.num(line, "units")) * (long) Store.num(offer, "points");
            if (OrderApi.usedPoints(s.customer) + extra > OrderApi.points(s.customer)) {
                return Reply.fail(4, "You do not have enough points for this gift");
            }
        }
        line.put("units", ((Number) q).longValue());
        return Reply.ok(cartJson(store, s));
    }

    /** DELETE wscart/cart/{item_id}: the whole line goes; an emptied cart drops its coupon. */
    static Reply remove(Request r, Store store) {
        Store.Session s = r.session();
        Map<String, Object> holder = holder(s);
        Map<String, Object> line = line(holder, r.path.substring("/v1/wscart/cart/".length()));
        if (line == null) return Reply.fail(2, "This product is no longer in your cart");
        lines(holder).remove(line);
        if (lines(holder).isEmpty()) holder.remove("cart_coupon");
        return Reply.ok(cartJson(store, s));
    }

    static Map<String, Object> coupon(String code) {
        for (Map<String, Object> c : Store.list(config.get("coupons"))) {
            if (str(c, "code").equalsIgnoreCase(code.trim())) return c;
        }
        return null;
    }

    /** Body {coupon}: a known coupon the cart qualifies for is kept on the cart; replies its text. */
    static Reply enableCoupon(Request r, Store store) {
        Store.Session s = r.session();
        String code = r.field("coupon").trim();
        if (code.isEmpty()) return Reply.fail(1, "Write the coupon code");
        Map<String, Object> c = coupon(code);
        if (c == null) return Reply.fail(2, "The coupon " + code + " does not exist");
        Map<String, Object> holder = holder(s);
        if (lines(holder).isEmpty()) return Reply.fail(3, "Your cart is empty");
        if (new Totals(store, s).lines.doubleValue() < Store.num(c, "min_total")) {
            return Reply.fail(4, "The coupon " + str(c, "code") + " needs a purchase of at least " + Store.num(c, "min_total"));
        }
        holder.put("cart_coupon", str(c, "code"));
        return Reply.ok(Json.obj("text", str(c, "text"), "coupon", str(c, "code")));
    }

    /**
     * The cart's sums for the session: lines, delivery (the shipping method chosen for the order,
     * else the cart's default rule), coupon and VIP discounts.
     */
    static final class Totals {
        final Map<String, Object> holder;
        final Map<String, Object> country;
        final List<Object> cart = new ArrayList<>();
        BigDecimal lines = BigDecimal.ZERO;
        BigDecimal delivery;
        BigDecimal coupon = BigDecimal.ZERO;
        BigDecimal vip = BigDecimal.ZERO;
        BigDecimal total;

        Totals(Store store, Store.Session s) {
            holder = holder(s);
            Map<String, Object> zone = zone(store, s);
            country = store.countryOfZone(str(zone, "geo_zone_id"));
            for (Map<String, Object> l : lines(holder)) {
                Map<String, Object> p = store.product(str(l, "product_id"));
                if (p == null) continue;
                long units = (long) Store.num(l, "units");
                BigDecimal price = flag(l, "is_gift") ? BigDecimal.ZERO
                        : unitPrice(store, p, str(l, "attribute_id"), zone).multiply(BigDecimal.valueOf(units));
                lines = lines.add(price);
                cart.add(lineJson(store, l, p, price));
            }
            delivery = OrderApi.delivery(holder, lines);
            if (delivery == null || cart.isEmpty()) {
                delivery = cart.isEmpty() || lines.doubleValue() >= Store.num(config, "free_delivery_from")
                        ? BigDecimal.ZERO : BigDecimal.valueOf(Store.num(config, "delivery_price"));
            }
            Map<String, Object> c = holder.get("cart_coupon") == null ? null : coupon(str(holder, "cart_coupon"));
            if (c != null) {
                coupon = c.get("percent") != null
                        ? lines.multiply(BigDecimal.valueOf(Store.num(c, "percent"))).movePointLeft(2)
                        : BigDecimal.valueOf(Store.num(c, "amount")).min(lines);
                coupon = coupon.setScale(2, RoundingMode.HALF_UP);
            }
            if (holder.get("cart_vip_discount") instanceof Number) {
                vip = BigDecimal.valueOf(Store.num(holder, "cart_vip_discount")).min(lines.subtract(coupon));
            }
            total = lines.add(delivery).subtract(coupon).subtract(vip).setScale(2, RoundingMode.HALF_UP);
        }

        String text(BigDecimal v) {
            String digits = v.setScale(2, RoundingMode.HALF_UP).toPlainString();
            return ",".equals(str(country, "decimal_separator")) ? digits.replace('.', ',') : digits;
        }

        /** The totals as Totalization.fromJson reads them; the last one is the grand total. */
        List<Object> totalization() {
            String cur = str(config, "currency");
            List<Object> out = new ArrayList<>();
            out.add(total("Subtotal", lines, cur, false, false, ""));
            out.add(total(str(config, "delivery_name"), delivery, cur, true, false, ""));
            if (coupon.signum() > 0) out.add(total("Coupon", coupon, cur, false, true, "Coupon " + str(holder, "cart_coupon")));
            if (vip.signum() > 0) out.add(total("VIP card", vip, cur, false, true, ""));
            Map<String, Object> grand = total("Total", total, cur, false, false, "");
            grand.put("is_total", true);
            out.add(grand);
            return out;
        }

        /** One totals entry; every entry carries all three flags (the checkout reads them with getBoolean). */
        private Map<String, Object> total(String name, BigDecimal v, String cur, boolean delivery, boolean discount, String label) {
            return Json.obj("name", name, "discount", label, "value", text(v), "currency", cur,
                    "is_total", false, "is_delivery", delivery, "is_discount", discount);
        }

        /** One line as CartItem.fromJson reads it: packs carry "Children", gifts "ChildrenGifts". */
        private Map<String, Object> lineJson(Store store, Map<String, Object> l, Map<String, Object> p, BigDecimal price) {
            Map<String, Object> campaign = store.campaignOf(p);
            List<Object> children = new ArrayList<>();
            for (Map<String, Object> part : Store.list(l.get("pack"))) {
                Map<String, Object> pp = store.product(str(part, "product_id"));
                if (pp != null) children.add(Json.obj("item_id", str(l, "item_id") + "-" + str(pp, "product_id"),
                        "product", str(pp, "product_name"), "image", str(pp, "image_url"),
                        "description", str(part, "attribute_desc").isEmpty() ? str(pp, "presentation") : str(part, "attribute_desc"),
                        "units", "1", "price", "0", "rebate", "0", "discount", "0"));
            }
            List<Object> gifts = new ArrayList<>();
            for (Map<String, Object> g : Store.list(l.get("gifts"))) {
                Map<String, Object> gp = store.product(str(g, "product_id"));
                if (gp != null) gifts.add(Json.obj("item_id", str(l, "item_id") + "-g" + str(gp, "product_id"),
                        "product", str(gp, "product_name"), "image", str(gp, "image_url"),
                        "description", str(gp, "presentation"), "units", String.valueOf((long) Store.num(g, "units")),
                        "price", "0", "rebate", "0", "discount", "0", "is_gift", true, "show_child_campaign", campaign != null,
                        "campaign_image", str(campaign, "badge_list_url")));
            }
            String desc = str(l, "attribute_desc");
            return Json.obj("item_id", str(l, "item_id"), "product", str(p, "product_name"),
                    "description", desc.isEmpty() || desc.equals(str(p, "product_name")) ? str(p, "presentation") : desc,
                    "image", str(p, "image_url"), "units", String.valueOf((long) Store.num(l, "units")),
                    "price", price.setScale(2, RoundingMode.HALF_UP).toPlainString(),
                    "is_pack", flag(l, "is_pack"), "is_outlet", flag(l, "is_outlet"), "is_gift", flag(l, "is_gift"),
                    "Children", children, "ChildrenGifts", gifts, "rebate", "0",
                    "discount", campaign == null ? "0" : String.valueOf((long) Store.num(campaign, "discount_percent")),
                    "show_children_discount", campaign != null, "show_parent_campaign", campaign != null,
                    "campaign_image", str(campaign, "badge_list_url"));
        }
    }

    /** The whole cart as CartFragment reads it. */
    static Map<String, Object> cartJson(Store store, Store.Session s) {
        Totals t = new Totals(store, s);
        List<Object> flash = new ArrayList<>();
        double missing = Store.num(config, "free_delivery_from") - t.lines.doubleValue();
        if (!t.cart.isEmpty() && missing > 0 && t.delivery.signum() > 0) {
            flash.add("Add <b>" + t.text(BigDecimal.valueOf(missing)) + str(config, "currency") + "</b> more for free delivery");
        }
        return Json.obj("currency", str(config, "currency"), "cart", t.cart, "totalization", t.totalization(),
                "images", config.get("images"), "cart_items", itemCount(t.holder), "flash", flash,
                "coupons_available", !t.cart.isEmpty() && t.holder.get("cart_coupon") == null
                        && !Store.list(config.get("coupons")).isEmpty());
    }
}
