package server;

import java.math.BigDecimal;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static server.Store.str;

/**
 * Stand-in for the shop's web API, payment area: v1/wscctpv/* (the customer's stored card tokens,
 * kept in the customer map under "cards"), v1/wsorder/payment (the bank's card page for an order
 * to pay by card), and a plain stand-in for the card gateway's SOAP service: it registers a card
 * from the posted card data (checking the merchant signature, the number, expiry and CVV2) and
 * answers DS_IDUSER / DS_TOKEN_USER / DS_ERROR_ID. The gateway settings are in data/checkout.json.
 * Like the bank's card page, it answers unpaid: every charge is declined unless {@link #paid}.
 */
final class PaymentApi {

    private PaymentApi() {
    }

    /** The gateway's registered cards by user id: pan, expiry, token. */
    private static final Map<String, Map<String, Object>> gatewayUsers = new LinkedHashMap<>();
    private static final SecureRandom random = new SecureRandom();
    private static int nextUser = 90001;

    @SuppressWarnings("unchecked")
    static Map<String, Object> gateway() {
        return (Map<String, Object>) OrderApi.config.get("gateway");
    }

    static void register(Router router, Store store) {
        for (Map<String, Object> u : Store.list(gateway().get("users"))) gatewayUsers.put(str(u, "id_user"), u);
        router.post("/v1/wscctpv/ccadduserinfo", r -> withCustomer(r, c -> addUserInfo(r, c)));
        router.post("/v1/wscctpv/ccaddtoken", r -> withCustomer(r, c -> addToken(r, c)));
        router.post("/v1/wscctpv/ccremoveuser", r -> withCustomer(r, c -> removeUser(r, c)));
        router.get("/v1/wscctpv/cclisttokens", r -> withCustomer(r, c -> Reply.ok(cards(c))));
        router.post("/paytpv/soap", r -> soap(r));
        router.get("/v1/wsorder/payment", r -> withCustomer(r, c -> paymentPage(store, c)));
        router.post("/v1/wsorder/cardpage", r -> cardPage(r));
    }

    interface CustomerHandler {
        Reply handle(Map<String, Object> customer);
    }

    static Reply withCustomer(Request r, CustomerHandler h) {
        Map<String, Object> c = r.session().customer;
        return c == null ? Reply.fail(-1, "Your session has expired: log in again") : h.handle(c);
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> cards(Map<String, Object> c) {
        if (!(c.get("cards") instanceof List)) c.put("cards", new ArrayList<Map<String, Object>>());
        return (List<Map<String, Object>>) c.get("cards");
    }

    /**
     * Body {digest}: a card the customer already keeps (same digest) is answered with its user and
     * token; otherwise the reply is the kit for the gateway's add_user call: the SOAP body with the
     * card fields and signature left to fill, its URL and headers, and the merchant data.
     */
    static Reply addUserInfo(Request r, Map<String, Object> c) {
        if (r.field("digest").isEmpty()) return Reply.fail(1, "The card digest is missing");
        Map<String, Object> kept = Store.find(cards(c), "digest", r.field("digest"));
        if (kept != null) return Reply.ok(Json.obj("id_user", str(kept, "id_user"), "token_user", str(kept, "token_user")));
        Map<String, Object> g = gateway();
        String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:gw=\"urn:gateway\">"
                + "<soapenv:Body><gw:add_user>"
                + "<DS_MERCHANT_MERCHANTCODE>" + str(g, "merchant_code") + "</DS_MERCHANT_MERCHANTCODE>"
                + "<DS_MERCHANT_TERMINAL>" + str(g, "merchant_terminal") + "</DS_MERCHANT_TERMINAL>"
                + "<DS_MERCHANT_PAN>%CARDPAN%</DS_MERCHANT_PAN>"
                + "<DS_MERCHANT_EXPIRYDATE>%CARDEXPIRYDATE%</DS_MERCHANT_EXPIRYDATE>"
                + "<DS_MERCHANT_CVV2>%CARDCVV2%</DS_MERCHANT_CVV2>"
                + "<DS_MERCHANT_MERCHANTSIGNATURE>%MERCHANTSIGNATURE%</DS_MERCHANT_MERCHANTSIGNATURE>"
                + "</gw:add_user></soapenv:Body></soapenv:Envelope>";
        return Reply.ok(Json.obj("body", body, "url", str(g, "url"),
                "headers", Json.obj("Content-Type", "text/xml; charset=utf-8", "SOAPAction", "urn:gateway#add_user"),
                "merchant_code", str(g, "merchant_code"), "merchant_terminal", str(g, "merchant_terminal"),
                "merchant_password", str(g, "merchant_password")));
    }

    /** Body {id_user, token_user, digest}: the customer keeps a card the gateway knows. */
    static Reply addToken(Request r, Map<String, Object> c) {
        Map<String, Object> u = gatewayUsers.get(r.field("id_user"));
        if (u == null || !str(u, "token_user").equals(r.field("token_user"))) return Reply.fail(2, "The card is not registered");
        if (Store.find(cards(c), "id_user", r.field("id_user")) == null) {
            Map<String, Object> card = new LinkedHashMap<>(u);
            card.remove("pan");
            card.put("digest", r.field("digest"));
            cards(c).add(card);
        }
        return Reply.ok(cards(c).size());
    }

    /** Body {id_user, token_user}: the gateway forgets the card, and so does the customer. */
    static Reply removeUser(Request r, Map<String, Object> c) {
        Map<String, Object> u = gatewayUsers.get(r.field("id_user"));
        if (u == null || !str(u, "token_user").equals(r.field("token_user"))) return Reply.fail(2, "The card is not registered");
        gatewayUsers.remove(r.field("id_user"));
        cards(c).removeIf(k -> str(k, "id_user").equals(r.field("id_user")));
        return Reply.ok(cards(c).size());
    }

    /**
     * Whether the payment stand-ins (the gateway's charge, the bank's card page) take money: false,
     * so they answer unpaid. Only the test host switches it, through the server's standard input.
     */
    static volatile boolean paid = false;

    /** The gateway charges a registered card; false when unpaid or when it does not know the user and token. */
    static boolean charge(String idUser, String token, BigDecimal amount) {
        Map<String, Object> u = gatewayUsers.get(idUser);
        return paid && u != null && str(u, "token_user").equals(token) && amount.signum() >= 0 && !Store.flag(u, "expired");
    }

    // ---- the gateway stand-in

    static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
        return m.find() ? m.group(1).trim() : "";
    }

    static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static boolean luhn(String pan) {
        if (!pan.matches("\\d{12,19}")) return false;
        int sum = 0;
        for (int i = pan.length() - 1, k = 0; i >= 0; i--, k++) {
            int d = pan.charAt(i) - '0';
            if (k % 2 == 1) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            sum += d;
        }
        return sum % 10 == 0;
    }

    /** The add_user call: the card is checked and registered, or refused with an error id. */
    static Reply soap(Request r) {
        Map<String, Object> g = gateway();
        String xml = r.body;
        String pan = tag(xml, "DS_MERCHANT_PAN");
        String expiry = tag(xml, "DS_MERCHANT_EXPIRYDATE");
        String cvv = tag(xml, "DS_MERCHANT_CVV2");
        String error;
        String signature = sha1(tag(xml, "DS_MERCHANT_MERCHANTCODE") + pan + cvv + tag(xml, "DS_MERCHANT_TERMINAL") + str(g, "merchant_password"));
        if (!tag(xml, "DS_MERCHANT_MERCHANTCODE").equals(str(g, "merchant_code"))
                || !signature.equals(tag(xml, "DS_MERCHANT_MERCHANTSIGNATURE"))) {
            error = "1";
        } else if (!luhn(pan)) {
            error = "108";
        } else if (!expiry.matches("(0[1-9]|1[0-2])\\d\\d")) {
            error = "109";
        } else if (YearMonth.of(2000 + Integer.parseInt(expiry.substring(2)), Integer.parseInt(expiry.substring(0, 2))).isBefore(YearMonth.now())) {
            error = "100";
        } else if (!cvv.matches("\\d{3,4}")) {
            error = "111";
        } else {
            error = str(g.get("blacklisted") instanceof Map ? castMap(g.get("blacklisted")) : null, pan);
            if (error.isEmpty()) error = "0";
        }
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ns1=\"urn:gateway\">"
                + "<SOAP-ENV:Body><ns1:add_userResponse>");
        if (error.equals("0")) {
            String id = String.valueOf(nextUser++);
            String token = String.format("%016x", random.nextLong());
            char first = pan.charAt(0);
            gatewayUsers.put(id, Json.obj("id_user", id, "token_user", token, "pan", pan,
                    "card_pan", pan.substring(0, 6) + "******" + pan.substring(pan.length() - 4),
                    "card_brand", first == '4' ? "VISA" : first == '5' ? "MASTERCARD" : first == '6' ? "MAESTRO" : "CARD",
                    "card_type", "CREDIT", "card_country", "ESP",
                    "card_expirydate", YearMonth.of(2000 + Integer.parseInt(expiry.substring(2)), Integer.parseInt(expiry.substring(0, 2)))
                            .atEndOfMonth() + " 23:59:59"));
            out.append("<DS_IDUSER>").append(id).append("</DS_IDUSER><DS_TOKEN_USER>").append(token).append("</DS_TOKEN_USER>");
        }
        out.append("<DS_ERROR_ID>").append(error).append("</DS_ERROR_ID></ns1:add_userResponse></SOAP-ENV:Body></SOAP-ENV:Envelope>");
        return new Reply(200, "text/xml; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> castMap(Object o) {
        return (Map<String, Object>) o;
    }

    // ---- the bank's card page

    /** The customer's latest order waiting for a card payment: the page's URL and the form it posts. */
    static Reply paymentPage(Store store, Map<String, Object> c) {
        Map<String, Object> pending = null;
        for (Map<String, Object> o : store.orders) {
            if (str(o, "customer_id").equals(str(c, "id")) && Store.flag(o, "pending_card_payment")) pending = o;
        }
        if (pending == null) return Reply.fail(1, "There is no order to pay by card");
        Map<String, Object> g = gateway();
        String amount = str(pending, "total_formatted").replace(",", "").replace(".", "");
        Map<String, Object> form = new LinkedHashMap<>();
        form.put("Ds_Merchant_Amount", amount);
        form.put("Ds_Merchant_Order", str(pending, "order_id"));
        form.put("Ds_Merchant_MerchantCode", str(g, "merchant_code"));
        form.put("Ds_Merchant_Terminal", str(g, "merchant_terminal"));
        form.put("Ds_Merchant_UrlOK", "https://www.store.example/checkout/OK?order=" + str(pending, "order_id") + "&source=app");
        form.put("Ds_Merchant_UrlKO", "https://www.store.example/checkout/Error?order=" + str(pending, "order_id") + "&source=app");
        form.put("Ds_Merchant_MerchantSignature", sha1(amount + str(pending, "order_id") + str(g, "merchant_code") + str(g, "merchant_password")));
        return Reply.ok(Json.obj("payment_url", "https://api.shop.example/v1/wsorder/cardpage", "payment_data", form));
    }

    /**
     * The bank's page: the posted form (application/x-www-form-urlencoded) gives the order and the
     * way back to the shop: unpaid, or paid only when switched.
     */
    static Reply cardPage(Request r) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : r.body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String html = "<html><body><h1>Pago con tarjeta</h1><p>Pedido " + form.getOrDefault("Ds_Merchant_Order", "")
                + (paid ? "</p><p><a href=\"" + form.getOrDefault("Ds_Merchant_UrlOK", "") + "\">Pagar</a>"
                        : "</p><p>El banco no está disponible aquí: el pedido queda sin pagar.")
                + "</p><p><a href=\"" + form.getOrDefault("Ds_Merchant_UrlKO", "") + "\">Cancelar</a></p></body></html>";
        return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }
}
