/*
 * Serves a logged-in customer's newsletters, reviews, support tickets and inbox, keeping all of
 * that state inside the Store's mutable customer maps. register must run first, because it sets
 * the static config read by every handler and fills each customer's map before any route is used.
 * Every route except topics checks the session customer first and answers with notLogged's HTTP
 * 401 when there is none. listOf creates a missing or non-list entry as an empty list inside the
 * customer map, so anything added there stays in the store for later requests. Review lists are
 * split into pages of the configured review_page_size. reviewSent appends to published_reviews,
 * which removes that product from the pending list built by pendingReviews. A new ticket id is one
 * more than the largest ticketid across all customers, never lower than 301.
 */
package server;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static server.Store.str;

/**
 * Stand-in for the shop's web API, the rest of the customer's own area: newsletters and the
 * subscription (v1/wscustomer/newsletters/available, newslettersubscriptions), my reviews
 * (v1/wsreviews/reviews, published_reviews, pending_reviews), support tickets (v1/wscustomer/tickets,
 * topics) and the inbox (v1/wscustomer/inbox).
 *
 * data/customer_area.json holds the newsletters, the review criteria, the ticket topics and, per customer
 * id, what each customer starts with; that goes into the customer map (when absent) as
 * "newsletter_ids", "newsletter_subscription", "published_reviews", "tickets" and "inbox".
 * Pending reviews are not stored: they are the products of the customer's delivered orders that
 * have no published review yet ({@link #pendingReviews}); {@link #reviewSent} publishes one.
 */
final class CustomerAreaApi {

    private CustomerAreaApi() {
    }

    static Map<String, Object> config;

    @SuppressWarnings("unchecked")
    static void register(Router router, Store store) {
        config = (Map<String, Object>) CartApi.readData("customer_area.json");
        Map<String, Object> seeds = (Map<String, Object>) config.get("customers");
        for (Map<String, Object> c : store.customers) {
            Object seed = seeds.get(str(c, "id"));
            if (seed instanceof Map) {
                for (Map.Entry<String, Object> e : ((Map<String, Object>) seed).entrySet()) c.putIfAbsent(e.getKey(), e.getValue());
            }
        }
        router.get("/v1/wscustomer/newsletters/available", r -> newsletters(r, store));
        router.put("/v1/wscustomer/newsletters/available", r -> saveNewsletters(r));
        router.put("/v1/wscustomer/newslettersubscriptions", r -> subscription(r));
        router.get("/v1/wsreviews/reviews", r -> reviews(r, store));
        router.get("/v1/wsreviews/published_reviews", r -> reviewPage(r, store, "published_reviews"));
        router.get("/v1/wsreviews/pending_reviews", r -> reviewPage(r, store, "pending_reviews"));
        router.get("/v1/wscustomer/topics", r -> Reply.ok(Store.list(config.get("topics"))));
        router.get("/v1/wscustomer/tickets", r -> tickets(r));
        router.post("/v1/wscustomer/tickets", r -> newTicket(r));
        router.get("/v1/wscustomer/tickets/", r -> ticket(r));
        router.put("/v1/wscustomer/tickets/", r -> reply(r));
        router.get("/v1/wscustomer/inbox", r -> inbox(r));
        router.get("/v1/wscustomer/inbox/", r -> message(r));
        router.delete("/v1/wscustomer/inbox/", r -> deleteMessage(r));
    }

    /** A guest reaching the customer area: HTTP 401, so the app's error listeners run. */
    static Reply notLogged() {
        return Reply.failWithStatus(401, 401, "Inicia sesión para ver tu cuenta");
    }

    @SuppressWarnings("unchecked")
    static List<Object> listOf(Map<String, Object> customer, String key) {
        Object v = customer.get(key);
        if (!(v instanceof List)) {
            v = new ArrayList<Object>();
            customer.put(key, v);
        }
        return (List<Object>) v;
    }

    // ---- newsletters

    /** Newsletters grouped by the shop's sections, the customer's enabled ids and the subscription. */
    static Reply newsletters(Request r, Store store) {
        Map<String, Object> c = r.session().customer;
        if (c == null) return notLogged();
        List<Object> groups = new ArrayList<>();
        for (Map<String, Object> s : store.sections) {
            List<Object> values = new ArrayList<>();
            for (Map<String, Object> n : Store.list(config.get("newsletters"))) {
                if (str(n, "section_id").equals(str(s, "section_id"))) values.add(Json.obj("id", str(n, "id"), "name", str(n, "name")));
            }
            if (!values.isEmpty()) groups.add(Json.obj("section_name", str(s, "section_name"), "values", values));
        }
        return Reply.ok(Json.obj("newsletter", groups, "ids", listOf(c, "newsletter_ids"),
                "enabled", !Boolean.FALSE.equals(c.get("newsletter_subscription"))));
    }

    /** Body {"ids": [...]}: the newsletters the customer gets from now on (unknown ids are refused). */
    static Reply saveNewsletters(Request r) {
        Map<String, Object> c = r.session().customer;
        if (c == null) return notLogged();
        Object ids = r.json().get("ids");
        if (!(ids instanceof List)) return Reply.fail(1, "Faltan los boletines");
        List<Object> enabled = new ArrayList<>();
        for (Object id : (List<?>) ids) {
            if (Store.find(Store.list(config.get("newsletters")), "id", String.valueOf(id)) == null) {
                return Reply.fail(2, "No existe el boletín " + id);
            }
            enabled.add(String.valueOf(id));
        }
        c.put("newsletter_ids", enabled);
        return Reply.ok(Json.obj("ids", enabled));
    }

    /** Body {"enable_subscription": bool}: the customer's overall subscription. */
    static Reply subscription(Request r) {
        Map<String, Object> c = r.session().customer;
        if (c == null) return notLogged();
        Object on = r.json().get("enable_subscription");
        if (!(on instanceof Boolean)) return Reply.fail(1, "Falta enable_subscription");
        c.put("newsletter_subscription", on);
        return Reply.ok(Json.obj("customer_subscription", on, "customer_email_address", str(c, "email")));
    }

    // ---- reviews

    static int pageSize() {
        return (int) Store.num(config, "review_page_size");
    }

    /** The customer's published reviews as the review rows read them, newest first. */
    static List<Object> publishedReviews(Map<String, Object> c) {
        List<Map<String, Object>> own = new ArrayList<>(Store.list(listOf(c, "published_reviews")));
        own.sort((a, b) -> str(b, "review_date").compareTo(str(a, "review_date")));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> p : own) {
            Map<String, Object> row = new LinkedHashMap<>(p);
            double sum = 0;
            List<Map<String, Object>> criteria = Store.list(p.get("criteria_review_values"));
            for (Map<String, Object> k : criteria) sum += Double.parseDouble(str(k, "criteria_value"));
            row.put("customer_name", str(c, "firstname") + " " + str(c, "lastname").charAt(0) + ".");
            row.put("mean_review_value", String.format(Locale.ROOT, "%.1f", criteria.isEmpty() ? 0 : sum / criteria.size()));
            out.add(row);
        }
        return out;
    }

    /**
     * The products of the customer's delivered orders without a published review, newest order
     * first, each as a product (priced for the session's zone) with what the review form needs:
     * order_date, the attribute (its id is the product id) and the criteria_template.
     */
    static List<Object> pendingReviews(Store store, Store.Session s) {
        Map<String, Object> c = s.customer;
        List<String> done = new ArrayList<>();
        for (Map<String, Object> p : Store.list(listOf(c, "published_reviews"))) done.add(str(p, "product_id"));
        Map<String, Object> zone = store.zone(s.geozoneId != null ? s.geozoneId : str(c, "geo_zone_id"));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> o : OrdersApi.ordersOf(store, c)) {
            if (!"Entregado".equals(str(o, "status"))) continue;
            for (Map<String, Object> line : Store.list(o.get("products"))) {
                Map<String, Object> product = store.product(str(line, "pId"));
                if (product == null || done.contains(str(line, "pId"))) continue;
                done.add(str(line, "pId"));
                Map<String, Object> row = CatalogApi.productJson(store, product, zone);
                row.put("order_date", str(o, "date"));
                row.put("attribute_id", str(line, "pId"));
                row.put("attribute_option_name", "Presentación");
                row.put("attribute_option_value", str(product, "presentation"));
                row.put("criteria_template", Store.list(config.get("review_criteria")));
                out.add(row);
            }
        }
        return out;
    }

    static List<Object> page(List<Object> all, int page) {
        int from = Math.max(0, (page - 1) * pageSize());
        return new ArrayList<>(all.subList(Math.min(from, all.size()), Math.min(from + pageSize(), all.size())));
    }

    static int pages(List<Object> all) {
        return (all.size() + pageSize() - 1) / pageSize();
    }

    static Reply reviews(Request r, Store store) {
        Store.Session s = r.session();
        if (s.customer == null) return notLogged();
        List<Object> published = publishedReviews(s.customer);
        List<Object> pending = pendingReviews(store, s);
        return Reply.ok(Json.obj(
                "published_reviews_pages", pages(published), "published_reviews_count", published.size(),
                "pending_reviews_pages", pages(pending), "pending_reviews_count", pending.size(),
                "published_reviews", page(published, 1), "pending_reviews", page(pending, 1)));
    }

    /** ?page=n of one list (from 1). */
    static Reply reviewPage(Request r, Store store, String which) {
        Store.Session s = r.session();
        if (s.customer == null) return notLogged();
        int n;
        try {
            n = Integer.parseInt(r.query.getOrDefault("page", "1"));
        } catch (NumberFormatException bad) {
            return Reply.fail(1, "Página no válida");
        }
        List<Object> all = which.equals("published_reviews") ? publishedReviews(s.customer) : pendingReviews(store, s);
        return Reply.ok(Json.obj(which, page(all, n)));
    }

    /**
     * For the review form's POST (v1/wsreviews/addreview, body {comment, attribute_id, criteria:
     * [{criteria_id, value}]}): publishes the session customer's pending review of that attribute
     * and returns the stored review (with "product_id"), or null when there is no such pending review.
     */
    static Map<String, Object> reviewSent(Store store, Store.Session s, Map<String, Object> body) {
        if (s.customer == null) return null;
        String attribute = str(body, "attribute_id");
        Map<String, Object> pending = null;
        for (Map<String, Object> o : Store.list(pendingReviews(store, s))) {
            if (str(o, "attribute_id").equals(attribute)) pending = o;
        }
        if (pending == null) return null;
        List<Object> criteria = new ArrayList<>();
        for (Map<String, Object> k : Store.list(body.get("criteria"))) {
            Map<String, Object> named = Store.find(Store.list(config.get("review_criteria")), "criteria_id", str(k, "criteria_id"));
            criteria.add(Json.obj("criteria_name", str(named, "criteria_name"), "criteria_value", str(k, "value")));
        }
        Map<String, Object> review = Json.obj("product_id", str(pending, "product_id"),
                "review_date", LocalDate.now().toString(), "comment", str(body, "comment"),
                "attribute_id", attribute, "attribute_name", str(pending, "attribute_option_name"),
                "option_name", str(pending, "attribute_option_name"), "option_value", str(pending, "attribute_option_value"),
                "criteria_review_values", criteria);
        listOf(s.customer, "published_reviews").add(review);
        return review;
    }

    // ---- tickets

    static Map<String, Object> topic(String id) {
        return Store.find(Store.list(config.get("topics")), "topic_id", id);
    }

    static Map<String, Object> ticketSummary(Map<String, Object> t) {
        Map<String, Object> topic = topic(str(t, "topic_id"));
        return Json.obj("ticketid", str(t, "ticketid"), "ticketnumber", str(t, "ticketnumber"), "status", str(t, "status"),
                "dept_name", str(topic, "dept_name"), "topic_name", str(topic, "topic"),
                "subject", str(t, "subject"), "date", str(t, "date"));
    }

    static Reply tickets(Request r) {
        Map<String, Object> c = r.session().customer;
        if (c == null) return notLogged();
        List<Map<String, Object>> own = new ArrayList<>(Store.list(listOf(c, "tickets")));
        own.sort((a, b) -> str(b, "ticketid").compareTo(str(a, "ticketid")));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> t : own) out.add(ticketSummary(t));
        return Reply.ok(Json.obj("tickets", out));
    }

    static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
    }

    /** Body {"ticket_info": {"Message": {"message"}, "subject", "topic_id"}}: opens a ticket. */
    @SuppressWarnings("unchecked")
    static Reply newTicket(Request r) {
        Map<String, Object> c = r.session().customer;
        if (c == null) return notLogged();
        Object infoValue = r.json().get("ticket_info");
        Map<String, Object> info = infoValue instanceof Map ? (Map<String, Object>) infoValue : null;
        Object messageValue = info == null ? null : info.get("Message");
        String text = messageValue instanceof Map ? str((Map<String, Object>) messageValue, "message").trim() : "";
        if (topic(str(info, "topic_id")) == null) return Reply.fail(1, "Elige un tema");
        if (str(info, "subject").trim().isEmpty()) return Reply.fail(2, "Escribe un asunto");
        if (text.isEmpty()) return Reply.fail(3, "Escribe tu consulta");
        long max = 300;
        for (Map<String, Object> cu : r.store.customers) {
            for (Map<String, Object> t : Store.list(cu.get("tickets"))) max = Math.max(max, Long.parseLong(str(t, "ticketid")));
        }
        String id = String.valueOf(max + 1);
        Map<String, Object> ticket = Json.obj("ticketid", id, "ticketnumber", "T-" + LocalDate.now().getYear() + "-0" + id,
                "status", "Abierto", "topic_id", str(info, "topic_id"), "subject", str(info, "subject").trim(),
                "date", LocalDate.now().toString(),
                "messages", new ArrayList<Object>(java.util.Collections.singletonList(
                        Json.obj("text", text, "date", now(), "responses", new ArrayList<Object>()))));
        listOf(c, "tickets").add(ticket);
        return Reply.ok(Json.obj("ticket", ticketSummary(ticket)));
    }

    static Map<String, Object> ownTicket(Map<String, Object> c, Request r) {
        return Store.find(Store.list(listOf(c, "tickets")), "ticketid", OrdersApi.lastSegment(r));
    }

    /** The thread: the customer's messages (named by "name") each with the agents' responses. */
    static Reply ticket(Request r) {
        Map<String, Object> c = r.session().customer;
        if (c == null) return notLogged();
        Map<String, Object> t = ownTicket(c, r);
        if (t == null) return Reply.fail(404, "No encontramos ese ticket");
        Map<String, Object> out = ticketSummary(t);
        out.put("name", str(c, "firstname") + " " + str(c, "lastname"));
        out.put("messages", t.get("messages"));
        return Reply.ok(Json.obj("ticket", out));
    }

    /** Body {"message"}: the customer's reply goes at the end of the thread; the ticket reopens. */
    static Reply reply(Request r) {
        Map<String, Object> c = r.session().customer;
        if (c == null) return notLogged();
        Map<String, Object> t = ownTicket(c, r);
        if (t == null) return Reply.fail(404, "No encontramos ese ticket");
        String text = r.field("message").trim();
        if (text.isEmpty()) return Reply.fail(3, "Escribe tu mensaje");
        Map<String, Object> m = Json.obj("text", text, "date", now(), "responses", new ArrayList<Object>());
        listOf(t, "messages").add(m);
        t.put("status", "Abierto");
        return Reply.ok(Json.obj("ticket_info", Json.obj("name", str(c, "firstname") + " " + str(c, "lastname"),
                "text", text, "date", str(m, "date"))));
    }

    // ---- inbox

    static Reply inbox(Request r) {
        Map<String, Object> c = r.session().customer;
        if (c == null) return notLogged();
        List<Map<String, Object>> own = new ArrayList<>(Store.list(listOf(c, "inbox")));
        own.sort((a, b) -> str(b, "date").compareTo(str(a, "date")));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> m : own) {
            out.add(Json.obj("id", str(m, "id"), "subject", str(m, "subject"), "date", str(m, "date"), "is_read", Store.flag(m, "is_read")));
        }
        return Reply.ok(Json.obj("messages", out, "unread", own.stream().filter(m -> !Store.flag(m, "is_read")).count()));
    }

    /** One message; reading it marks it read. */
    static Reply message(Request r) {
        Map<String, Object> c = r.session().customer;
        if (c == null) return notLogged();
        Map<String, Object> m = Store.find(Store.list(listOf(c, "inbox")), "id", OrdersApi.lastSegment(r));
        if (m == null) return Reply.fail(404, "Ese mensaje ya no está");
        m.put("is_read", true);
        return Reply.ok(Json.obj("message", Json.obj("customer_inbox_message_id", str(m, "id"),
                "customer_inbox_message_subject", str(m, "subject"), "customer_inbox_message_date", str(m, "date"),
                "customer_inbox_message_text", str(m, "text"))));
    }

    static Reply deleteMessage(Request r) {
        Map<String, Object> c = r.session().customer;
        if (c == null) return notLogged();
        Map<String, Object> m = Store.find(Store.list(listOf(c, "inbox")), "id", OrdersApi.lastSegment(r));
        if (m == null) return Reply.fail(404, "Ese mensaje ya no está");
        listOf(c, "inbox").remove(m);
        return Reply.ok(Json.obj("deleted", str(m, "id")));
    }
}
