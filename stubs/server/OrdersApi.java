package server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static server.Store.str;

/**
 * Stand-in for the shop's web API, the customer's orders and invoices: v1/wscustomer/customer-orders,
 * send_invoice and invoices (the invoice itself is a small PDF made from the order).
 *
 * The order record (store.orders, seeded from data/orders.json; checkout adds new ones) is kept in
 * the shape the app's order screens read, plus the owner and the invoice:
 * <pre>
 * {"order_id", "customer_id", "date" (yyyy-MM-dd), "status", "payment_method",
 *  "currency" ("€", written right after each amount), "total_formatted" ("76,80"),
 *  "delivery_name", "delivery_street_address", "delivery_city", "delivery_postcode",
 *  "delivery_state", "delivery_country",
 *  "products": [{"pId", "name", "quantity", "options", "price", "total", "image"}],
 *  "totals": [{"description", "value"}] (the last one is the final total),
 *  "order_invoice_id" ("" until invoiced), "invoice_number", "invoice_name"}
 * </pre>
 */
final class OrdersApi {

    private OrdersApi() {
    }

    static void register(Router router, Store store) {
        router.get("/v1/wscustomer/customer-orders", r -> orders(r, store));
        router.get("/v1/wscustomer/customer-orders/", r -> order(r, store));
        router.post("/v1/wscustomer/send_invoice", r -> sendInvoice(r, store));
        router.get("/v1/wscustomer/invoices", r -> invoices(r, store));
        router.get("/v1/wscustomer/invoices/", r -> invoicePdf(r, store));
    }

    /** The session customer's orders, newest first. */
    static List<Map<String, Object>> ordersOf(Store store, Map<String, Object> customer) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> o : store.orders) {
            if (str(o, "customer_id").equals(str(customer, "id"))) out.add(o);
        }
        out.sort((a, b) -> str(b, "date").compareTo(str(a, "date")) != 0
                ? str(b, "date").compareTo(str(a, "date")) : str(b, "order_id").compareTo(str(a, "order_id")));
        return out;
    }

    static Reply notLogged() {
        return CustomerAreaApi.notLogged();
    }

    /** The last path segment: the id of a prefix route. */
    static String lastSegment(Request r) {
        String p = r.path.endsWith("/") ? r.path.substring(0, r.path.length() - 1) : r.path;
        return p.substring(p.lastIndexOf('/') + 1);
    }

    static Reply orders(Request r, Store store) {
        Map<String, Object> c = r.session().customer;
        if (c == null) return notLogged();
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> o : ordersOf(store, c)) {
            out.add(Json.obj("order_id", str(o, "order_id"), "date", str(o, "date"),
                    "payment_method", str(o, "payment_method"), "status", str(o, "status"),
                    "total_formatted", str(o, "total_formatted"), "currency", str(o, "currency")));
        }
        return Reply.ok(Json.obj("orders", out));
    }

    static Reply order(Request r, Store store) {
        Map<String, Object> c = r.session().customer;
        if (c == null) return notLogged();
        Map<String, Object> o = Store.find(ordersOf(store, c), "order_id", lastSegment(r));
        if (o == null) return Reply.fail(404, "No encontramos ese pedido");
        Map<String, Object> out = new LinkedHashMap<>(o);
        out.remove("customer_id");
        return Reply.ok(Json.obj("order", out));
    }

    /** The customer's order that carries the invoice, or null. */
    static Map<String, Object> orderOfInvoice(Store store, Map<String, Object> customer, String invoiceId) {
        if (invoiceId.isEmpty()) return null;
        return Store.find(ordersOf(store, customer), "order_invoice_id", invoiceId);
    }

    /** Body {"invoice": id}: mails the invoice to the customer's address (counted on the order). */
    static Reply sendInvoice(Request r, Store store) {
        Map<String, Object> c = r.session().customer;
        if (c == null) return notLogged();
        Map<String, Object> o = orderOfInvoice(store, c, r.field("invoice"));
        if (o == null) return Reply.fail(404, "No encontramos esa factura");
        o.put("invoice_emails", (long) Store.num(o, "invoice_emails") + 1);
        return Reply.ok(Json.obj("email_status", 1, "email", str(c, "email")));
    }

    static Reply invoices(Request r, Store store) {
        Map<String, Object> c = r.session().customer;
        if (c == null) return notLogged();
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> o : ordersOf(store, c)) {
            if (str(o, "order_invoice_id").isEmpty()) continue;
            out.add(Json.obj("id", str(o, "order_invoice_id"), "num", str(o, "invoice_number"),
                    "order", str(o, "order_id"), "date", str(o, "date"), "name", str(o, "invoice_name"),
                    "total_formatted", str(o, "total_formatted"), "currency", str(o, "currency")));
        }
        return Reply.ok(Json.obj("invoices", out));
    }

    /**
     * The invoice as a PDF. The download tasks send the session as the cookie "SymeRix" (not as a
     * header); a refusal is a JSON envelope with HTTP 200 and the plain type "application/json".
     */
    static Reply invoicePdf(Request r, Store store) {
        Store.Session s = store.sessions.get(cookie(r, "SymeRix"));
        if (s == null) s = store.sessions.get(r.header(Request.SESSION_HEADER));
        Map<String, Object> c = s == null ? null : s.customer;
        Reply refusal = null;
        Map<String, Object> o = null;
        if (c == null) {
            refusal = Reply.fail(401, "Inicia sesión para descargar tus facturas");
        } else {
            o = orderOfInvoice(store, c, lastSegment(r));
            if (o == null) refusal = Reply.fail(404, "No encontramos esa factura");
        }
        if (refusal != null) return new Reply(200, "application/json", refusal.body);
        return new Reply(200, "application/pdf", invoiceDocument(o));
    }

    static String cookie(Request r, String name) {
        for (String part : r.header("Cookie").split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0 && part.substring(0, eq).trim().equals(name)) return part.substring(eq + 1).trim();
        }
        return "";
    }

    /** A one-page PDF 1.4 with the invoice's lines in Helvetica (WinAnsi, so accents print). */
    static byte[] invoiceDocument(Map<String, Object> o) {
        List<String> lines = new ArrayList<>();
        lines.add("Factura " + str(o, "invoice_number"));
        lines.add("Pedido " + str(o, "order_id") + " - " + str(o, "date"));
        lines.add(str(o, "invoice_name"));
        lines.add(str(o, "delivery_street_address") + ", " + str(o, "delivery_postcode") + " " + str(o, "delivery_city"));
        lines.add("");
        for (Map<String, Object> p : Store.list(o.get("products"))) {
            lines.add(str(p, "quantity") + " x " + str(p, "name") + " (" + str(p, "options") + ")  "
                    + str(p, "price") + " = " + str(p, "total") + " EUR");
        }
        lines.add("");
        for (Map<String, Object> t : Store.list(o.get("totals"))) {
            lines.add(str(t, "description") + ": " + str(t, "value") + " EUR");
        }
        StringBuilder text = new StringBuilder("BT /F1 12 Tf 50 790 Td 16 TL\n");
        for (String l : lines) {
            text.append('(').append(l.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") '\n");
        }
        text.append("ET\n");
        byte[] content = text.toString().getBytes(StandardCharsets.ISO_8859_1);
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
            null,
        };
        java.io.ByteArrayOutputStream pdf = new java.io.ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        write(pdf, "%PDF-1.4\n");
        for (int i = 0; i < objects.length; i++) {
            offsets.add(pdf.size());
            write(pdf, (i + 1) + " 0 obj\n");
            if (objects[i] != null) {
                write(pdf, objects[i] + "\n");
            } else {
                write(pdf, "<< /Length " + content.length + " >>\nstream\n");
                pdf.write(content, 0, content.length);
                write(pdf, "endstream\n");
            }
            write(pdf, "endobj\n");
        }
        int xref = pdf.size();
        write(pdf, "xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int off : offsets) write(pdf, String.format(Locale.ROOT, "%010d 00000 n \n", off));
        write(pdf, "trailer\n<< /Size " + (objects.length + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
        return pdf.toByteArray();
    }

    private static void write(java.io.ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        out.write(b, 0, b.length);
    }
}
