/*
 * Serves the checkout routes. withOrder checks the session customer, cart, addresses and telephone
 * in that order before any handler runs, so every handler can assume all four exist. update checks
 * each choice against the static config that register loads, so register must run first, and then
 * stores the choice in the customer map. orderJson rebuilds totals, gift points and payment
 * options from that map on every call, and fills in the first shipping method when none is chosen.
 * A stored card is named by the card method's id, the card user and the token joined by hyphens,
 * which paymentOf and confirm split apart again. confirm numbers the new order one above the
 * highest numeric order id, and never below 5001, records the spent points and VIP discount, then
 * clears the cart and the stored choices.
 */
package server;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static server.Store.flag;
import static server.Store.num;
import static server.Store.str;

/**
 * Stand-in for the shop's web API, order area: v2/wsorder/order and the VIP discount of the cart.
 * The order being checked out is built from the session customer's cart, addresses ("addresses"
 * in the customer map), gift points ("gift_points") and VIP card ("vipcard"), and the shipping
 * methods, payment methods and gifts of data/checkout.json. The choices are kept in the customer
 * map ("order_address", "order_shipping", "order_payment", "cart_vip_discount"); confirming adds
 * an order to store.orders and empties the cart.
 */
final class OrderApi {

    private OrderApi() {
    }

    /** data/checkout.json: gifts by category, shipping and payment methods, the card gateway. */
    static Map<String, Object> config;

    @SuppressWarnings("unchecked")
    static void register(Router router, Store store) {
        config = (Map<String, Object>) CartApi.readData("checkout.json");
        router.get("/v2/wsorder/order", r -> withOrder(r, store, c -> Reply.ok(orderJson(store, r.session()))));
        router.put("/v2/wsorder/order", r -> withOrder(r, store, c -> update(r, store, c)));
        router.get("/v1/wscart/cart/consumevipcarddiscount", r -> withOrder(r, store, c -> vip(r, store, c, true)));
        router.get("/v1/wscart/cart/cancelvipcarddiscount", r -> withOrder(r, store, c -> vip(r, store, c, false)));
    }

    interface OrderHandler {
        Reply handle(Map<String, Object> customer);
    }

    /** Order calls need a customer (-1), a cart (-2), an address (-3) and a telephone (-4). */
    static Reply withOrder(Request r, Store store, OrderHandler h) {
        Map<String, Object> c = r.session().customer;
        if (c == null) return Reply.fail(-1, "Your session has expired: log in again");
        if (CartApi.lines(c).isEmpty()) return Reply.fail(-2, "Your cart is empty");
        if (Store.list(c.get("addresses")).isEmpty()) return Reply.fail(-3, "Add a delivery address to go on with your order");
        if (str(c, "telephone").trim().isEmpty()) return Reply.fail(-4, "Add a telephone number to go on with your order");
        return h.handle(c);
    }

    // ---- gifts and points

    /** The gift offer (product_id, points) for a product, or null when it is no gift. */
    static Map<String, Object> giftOffer(String productId) {
        for (Map<String, Object> c : Store.list(config.get("gifts"))) {
            Map<String, Object> item = Store.find(Store.list(c.get("items")), "product_id", productId);
            if (item != null) return item;
        }
        return null;
    }

    /** The points the gift lines of a cart spend. */
    static long usedPoints(Map<String, Object> holder) {
        long used = 0;
        for (Map<String, Object> l : CartApi.lines(holder)) {
            Map<String, Object> offer = flag(l, "is_gift") ? giftOffer(str(l, "product_id")) : null;
            if (offer != null) used += (long) num(offer, "points") * (long) num(l, "units");
        }
        return used;
    }

    /** The customer's points: the sum of the "gift_points" moves. */
    static long points(Map<String, Object> c) {
        long sum = 0;
        for (Map<String, Object> m : Store.list(c == null ? null : c.get("gift_points"))) sum += (long) num(m, "value");
        return sum;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> vipCard(Map<String, Object> c) {
        return c.get("vipcard") instanceof Map ? (Map<String, Object>) c.get("vipcard") : null;
    }

    /** The VIP card balance in euros: the sum of its movements. */
    static BigDecimal vipBalance(Map<String, Object> c) {
        BigDecimal sum = BigDecimal.ZERO;
        Map<String, Object> card = vipCard(c);
        for (Map<String, Object> m : Store.list(card == null ? null : card.get("movements"))) sum = sum.add(BigDecimal.valueOf(num(m, "value")));
        return sum.setScale(2, RoundingMode.HALF_UP);
    }

    static Reply vip(Request r, Store store, Map<String, Object> c, boolean use) {
        if (use) {
            if (vipBalance(c).signum() <= 0) return Reply.fail(7, "Your VIP card has no balance");
            c.put("cart_vip_discount", vipBalance(c).doubleValue());
        } else {
            c.remove("cart_vip_discount");
        }
        return Reply.ok(orderJson(store, r.session()));
    }

    // ---- shipping and payment

    static Map<String, Object> shipping(String id) {
        return Store.find(Store.list(config.get("shipping_methods")), "id", id);
    }

    /** The delivery price of the chosen shipping method for the lines' sum, or null when none was chosen. */
    static BigDecimal delivery(Map<String, Object> holder, BigDecimal lines) {
        Map<String, Object> m = shipping(str(holder, "order_shipping"));
        if (m == null) return null;
        if (m.get("free_from") != null && lines.doubleValue() >= num(m, "free_from")) return BigDecimal.ZERO;
        return BigDecimal.valueOf(num(m, "price"));
    }

    static Map<String, Object> payment(String id) {
        return Store.find(Store.list(config.get("payment_methods")), "id", id);
    }

    /** The payment method an id names: its own, or the card method for "<card id>-<user>-<token>". */
    static Map<String, Object> paymentOf(String id) {
        Map<String, Object> m = payment(id);
        if (m == null && id.indexOf('-') > 0) {
            m = payment(id.substring(0, id.indexOf('-')));
            if (m != null && !"paytpv".equals(str(m, "kind"))) m = null;
        }
        return m;
    }

    static Map<String, Object> address(Map<String, Object> c) {
        List<Map<String, Object>> books = Store.list(c.get("addresses"));
        Map<String, Object> chosen = Store.find(books, "AddressBookId", str(c, "order_address"));
        if (chosen == null) {
            for (Map<String, Object> b : books) if (flag(b, "isDefaultAddressBook")) chosen = b;
        }
        return chosen != null ? chosen : books.get(0);
    }

    /** Body {address_book_id, shipping_method_id, payment_module_id[, confirm, customer_note]}. */
    static Reply update(Request r, Store store, Map<String, Object> c) {
        String addressId = r.field("address_book_id");
        if (!addressId.isEmpty()) {
            if (Store.find(Store.list(c.get("addresses")), "AddressBookId", addressId) == null) return Reply.fail(5, "Unknown address");
            c.put("order_address", addressId);
        }
        String shippingId = r.field("shipping_method_id");
        if (!shippingId.isEmpty()) {
            if (shipping(shippingId) == null) return Reply.fail(5, "Unknown shipping method");
            c.put("order_shipping", shippingId);
        }
        String paymentId = r.field("payment_module_id");
        if (!paymentId.isEmpty()) {
            if (paymentOf(paymentId) == null) return Reply.fail(5, "Unknown payment method");
            c.put("order_payment", paymentId);
        }
        if (Boolean.TRUE.equals(r.json().get("confirm"))) return confirm(r, store, c);
        return Reply.ok(orderJson(store, r.session()));
    }

    // ---- the order as the checkout screens read it

    static Map<String, Object> orderJson(Store store, Store.Session s) {
        Map<String, Object> c = s.customer;
        if (c.get("order_shipping") == null) c.put("order_shipping", str(Store.list(config.get("shipping_methods")).get(0), "id"));
        CartApi.Totals t = new CartApi.Totals(store, s);
        String chosenPay = str(c, "order_payment");
        Map<String, Object> pay = paymentOf(chosenPay);

        List<Object> shippings = new ArrayList<>();
        for (Map<String, Object> m : Store.list(config.get("shipping_methods"))) {
            shippings.add(Json.obj("shipping_method_id", str(m, "id"), "shipping_method_name", str(m, "name"),
                    "selected", str(m, "id").equals(str(c, "order_shipping")), "img", str(m, "img"), "msg", str(m, "msg")));
        }
        List<Object> payments = new ArrayList<>();
        for (Map<String, Object> m : Store.list(config.get("payment_methods"))) {
            boolean card = "paytpv".equals(str(m, "kind"));
            Map<String, Object> p = Json.obj("payment_module_id", str(m, "id"), "payment_method_name", str(m, "name"),
                    "selected", str(m, "id").equals(chosenPay), "img", str(m, "img"),
                    "main_payment_module", card, "parent_payment_module", card, "child_payment_module", false);
            if (m.get("payload") != null) p.put("payload", m.get("payload"));
            payments.add(p);
            if (card) {
                // the customer's stored cards, each a child of the card method
                for (Map<String, Object> k : Store.list(c.get("cards"))) {
                    String id = str(m, "id") + "-" + str(k, "id_user") + "-" + str(k, "token_user");
                    payments.add(Json.obj("payment_module_id", id, "payment_method_name", str(k, "card_brand") + " " + str(k, "card_pan"),
                            "selected", id.equals(chosenPay), "img", str(m, "img"), "payment_module_brand", str(k, "card_brand"),
                            "main_payment_module", true, "parent_payment_module", false, "child_payment_module", true));
                }
            }
        }
        long used = usedPoints(c);
        List<Object> gifts = new ArrayList<>();
        Map<String, Object> zone = CartApi.zone(store, s);
        for (Map<String, Object> cat : Store.list(config.get("gifts"))) {
            List<Object> items = new ArrayList<>();
            for (Map<String, Object> g : Store.list(cat.get("items"))) {
                Map<String, Object> p = store.product(str(g, "product_id"));
                if (p == null) continue;
                Map<String, Object> item = CatalogApi.productJson(store, p, zone);
                // a product with options to choose from is picked on the option screen
                Object detail = p.get("detail");
                item.put("has_attributes", detail instanceof Map && Store.list(((Map<?, ?>) detail).get("options")).size() > 1);
                item.put("product_points", String.valueOf((long) num(g, "points")));
                item.put("product_gift_description", str(g, "description"));
                item.put("available_with_points", points(c) - used >= (long) num(g, "points"));
                items.add(item);
            }
            gifts.add(Json.obj("category", str(cat, "category"), "items", items));
        }
        List<Object> warnings = new ArrayList<>();
        if (pay != null && pay.get("max_total") != null && t.total.doubleValue() > num(pay, "max_total")) {
            warnings.add(str(pay, "name") + " is only available up to " + t.text(BigDecimal.valueOf(num(pay, "max_total"))) + " €");
        }
        BigDecimal vip = vipBalance(c);
        return Json.obj("cart", t.cart, "totalization", t.totalization(), "currency", str(CartApi.config, "currency"),
                "address", address(c), "shipping_methods", shippings, "payment_methods", payments,
                // a new card is paid through the gateway from the app; a stored card is charged here
                "is_paytpv", pay != null && "paytpv".equals(str(pay, "kind")) && chosenPay.indexOf('-') < 0,
                "is_cc", pay != null && "cc".equals(str(pay, "kind")),
                "is_paypal", pay != null && "paypal".equals(str(pay, "kind")),
                "vda", vip.signum() > 0 ? t.text(vip) + " €" : "", "vda_consumed", c.get("cart_vip_discount") != null,
                "flash", new ArrayList<Object>(), "flash_warning", warnings,
                "available_gift_points", String.valueOf(points(c) - used), "consumed_gift_points", String.valueOf(used),
                "gifts", gifts);
    }

    // ---- confirm

    /**
     * A complete order goes to store.orders (in the order screens' shape) and empties the cart. An
     * order that cannot be placed as chosen comes back incomplete: with alerts the customer can
     * mend, or without (the card was refused).
     */
    static Reply confirm(Request r, Store store, Map<String, Object> c) {
        Store.Session s = r.session();
        String payId = str(c, "order_payment");
        Map<String, Object> pay = paymentOf(payId);
        if (pay == null) return Reply.fail(6, "Choose a payment method");
        CartApi.Totals t = new CartApi.Totals(store, s);
        List<Object> alerts = new ArrayList<>();
        if (pay.get("max_total") != null && t.total.doubleValue() > num(pay, "max_total")) {
            alerts.add(str(pay, "name") + " is only available up to " + t.text(BigDecimal.valueOf(num(pay, "max_total"))) + " €");
        }
        if (usedPoints(c) > points(c)) alerts.add("You do not have enough points for the gifts in your cart");
        boolean paid = false;
        if ("paytpv".equals(str(pay, "kind"))) {
            // "<card id>-<user>-<token>": the gateway charges the card it knows by that user and token
            String[] parts = payId.split("-");
            paid = parts.length == 3 && PaymentApi.charge(parts[1], parts[2], t.total);
            if (!paid && alerts.isEmpty()) return Reply.ok(Json.obj("complete", false, "alerts", new ArrayList<Object>()));
        }
        if (!alerts.isEmpty()) return Reply.ok(Json.obj("complete", false, "alerts", alerts));

        long next = 5001;
        for (Map<String, Object> o : store.orders) {
            try {
                next = Math.max(next, Long.parseLong(str(o, "order_id")) + 1);
            } catch (NumberFormatException notNumeric) {
                // other ids do not count
            }
        }
        String orderId = String.valueOf(next);
        Map<String, Object> a = address(c);
        @SuppressWarnings("unchecked")
        Map<String, Object> where = a.get("Address") instanceof Map ? (Map<String, Object>) a.get("Address") : null;
        List<Object> products = new ArrayList<>();
        for (Object o : t.cart) {
            @SuppressWarnings("unchecked")
            Map<String, Object> l = (Map<String, Object>) o;
            long units = Long.parseLong(str(l, "units"));
            BigDecimal total = new BigDecimal(str(l, "price"));
            Map<String, Object> line = CartApi.line(c, str(l, "item_id"));
            products.add(Json.obj("pId", str(line, "product_id"), "name", str(l, "product"), "quantity", String.valueOf(units),
                    "options", str(l, "description"), "price", t.text(total.divide(BigDecimal.valueOf(units), 2, RoundingMode.HALF_UP)),
                    "total", t.text(total), "image", str(l, "image")));
        }
        List<Object> totals = new ArrayList<>();
        for (Object o : t.totalization()) {
            @SuppressWarnings("unchecked")
            Map<String, Object> e = (Map<String, Object>) o;
            String label = str(e, "discount").isEmpty() ? str(e, "name") : str(e, "discount");
            totals.add(Json.obj("description", label, "value", (flag(e, "is_discount") ? "-" : "") + str(e, "value")));
        }
        String kind = str(pay, "kind");
        boolean storedCard = Store.find(cards(c), "token_user", payId.substring(payId.lastIndexOf('-') + 1)) != null;
        String date = LocalDate.now().toString();
        store.orders.add(Json.obj("order_id", orderId, "customer_id", str(c, "id"), "date", date,
                "status", paid || "cod".equals(str(pay, "id")) ? "En preparación" : "Pendiente de pago",
                "payment_method", str(pay, "name"), "currency", "€", "total_formatted", t.text(t.total),
                "delivery_name", (str(a, "FirstName") + " " + str(a, "LastName")).trim(),
                "delivery_street_address", str(where, "AddressStreet"), "delivery_city", str(where, "AddressCity"),
                "delivery_postcode", str(where, "AddressPostCode"), "delivery_state", str(where, "AddressRegion"),
                "delivery_country", str(where, "AddressCountry"), "products", products, "totals", totals,
                "order_invoice_id", "", "customer_note", r.field("customer_note"),
                "pending_card_payment", "cc".equals(kind)));
        String day = DateTimeFormatter.ofPattern("dd/MM/yyyy").format(LocalDate.now());
        long used = usedPoints(c);
        if (used > 0) pointsMove(c, Json.obj("date", day, "description", "Canje en el pedido " + orderId, "value", -used, "order_id", orderId));
        if (c.get("cart_vip_discount") != null && vipCard(c) != null) {
            @SuppressWarnings("unchecked")
            List<Object> moves = (List<Object>) vipCard(c).get("movements");
            moves.add(0, Json.obj("date", day, "description", "Descuento en el pedido " + orderId, "value", -t.vip.doubleValue(), "reference", orderId));
        }
        CartApi.lines(c).clear();
        for (String k : new String[]{"cart_coupon", "cart_vip_discount", "order_payment", "order_shipping", "order_address"}) c.remove(k);
        return Reply.ok(Json.obj("complete", true, "order_number", orderId, "order_id", orderId, "total", t.text(t.total),
                "is_cc", "cc".equals(kind), "is_paypal", "paypal".equals(kind), "is_paytpv", "paytpv".equals(kind) && !storedCard));
    }

    static List<Map<String, Object>> cards(Map<String, Object> c) {
        return PaymentApi.cards(c);
    }

    @SuppressWarnings("unchecked")
    static void pointsMove(Map<String, Object> c, Map<String, Object> move) {
        if (!(c.get("gift_points") instanceof List)) c.put("gift_points", new ArrayList<Object>());
        ((List<Object>) c.get("gift_points")).add(0, move);
    }
}
