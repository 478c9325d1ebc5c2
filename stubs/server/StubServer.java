package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the shop's web API (every https://api.*.example/... host the app names,
 * chatserver.example:1338 and media.example:1335): one process that answers them all alike,
 * by path, from state kept in memory and seeded from the data directory.
 *
 * Settings, as name=value arguments or as -Dstub.name=value properties:
 * keystore (PKCS12 with the certificate for every host; needed for HTTPS), storepass,
 * data (default stubs/server/data), https (ports, default 443,1335,1338), http (ports, default none),
 * bind (the address it listens on, default 127.0.0.1).
 * Prints "stub server ready" once it listens; SIGTERM stops it. The payment stand-ins answer
 * unpaid; only the test host switches them to paid, by a line on the server's standard input.
 */
public final class StubServer {

    private final Store store;
    /** The path whose next call fails (503), as the test host asked; null when none. */
    static volatile String failNext;
    private final Router router = new Router();

    StubServer(Store store) {
        this.store = store;
        // one line per API area
        GeozoneApi.register(router, store);
        CatalogApi.register(router, store);
        CatalogListApi.register(router, store);
        MainScreenApi.register(router, store);
        CustomerApi.register(router, store);
        PushApi.register(router, store);
        RoutingApi.register(router, store);
        NewsApi.register(router, store);
        InviteApi.register(router, store);
        AuthApi.register(router, store);
        AccountApi.register(router, store);
        CartApi.register(router, store); OrderApi.register(router, store); PaymentApi.register(router, store);
        OrdersApi.register(router, store);
        CustomerAreaApi.register(router, store);
        ProductApi.register(router, store);
        ShopsApi.register(router, store);
        Images.register(router);
        ChatApi.register(router, store);
    }

    public static void main(String[] args) throws Exception {
        try {
            start(args);
        } catch (java.net.BindException inUse) {
            System.out.println("stub server: cannot listen (" + inUse.getMessage() + "); is another one running?");
            System.exit(1);
        }
    }

    private static void start(String[] args) throws Exception {
        for (String a : args) {
            int eq = a.indexOf('=');
            if (eq > 0) System.setProperty("stub." + a.substring(0, eq).replaceFirst("^-+", ""), a.substring(eq + 1));
        }
        Store store = new Store(Paths.get(System.getProperty("stub.data", "stubs/server/data")));
        StubServer stub = new StubServer(store);
        ExecutorService pool = Executors.newFixedThreadPool(8);
        List<HttpServer> servers = new ArrayList<>();

        String bind = System.getProperty("stub.bind", "127.0.0.1");
        String keystore = System.getProperty("stub.keystore", "");
        SSLContext tls = null;
        if (!keystore.isEmpty()) {
            char[] pass = System.getProperty("stub.storepass", "").toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keystore)) {
                ks.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
        } else {
            System.out.println("stub server: no keystore given, HTTPS ports stay closed");
        }
        for (String port : ports("stub.https", "443,1335,1338")) {
            if (tls == null) break;
            HttpsServer s = HttpsServer.create(new InetSocketAddress(bind, Integer.parseInt(port)), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(tls));
            servers.add(s);
        }
        for (String port : ports("stub.http", "")) {
            servers.add(HttpServer.create(new InetSocketAddress(bind, Integer.parseInt(port)), 0));
        }
        for (HttpServer s : servers) {
            s.createContext("/", stub::serve);
            s.setExecutor(pool);
            s.start();
        }
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            for (HttpServer s : servers) s.stop(0);
            pool.shutdownNow();
            System.out.println("stub server stopped");
        }));
        StringBuilder where = new StringBuilder();
        for (HttpServer s : servers) {
            where.append(s instanceof HttpsServer ? " https:" : " http:").append(s.getAddress().getPort());
        }
        System.out.println("stub server ready on" + where);
        // The test host's own channel: a line "paid <n>" or "unpaid <n>" switches the payment stand-ins;
        // "fail <path> <n>" makes the next call to that path fail, as a server that is down would.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (line.startsWith("fail ")) {
                    failNext = line.split(" ")[1];
                    System.out.println("failing " + line);
                    continue;
                }
                PaymentApi.paid = line.startsWith("paid ");
                System.out.println("payments " + line);
            }
        }
    }

    private static String[] ports(String property, String fallback) {
        String v = System.getProperty(property, fallback).trim();
        return v.isEmpty() ? new String[0] : v.split("\\s*,\\s*");
    }

    /** One exchange: the path (the host is ignored) goes to the router; replies go out as built. */
    void serve(HttpExchange ex) throws IOException {
        try {
            byte[] raw;
            try (InputStream in = ex.getRequestBody()) {
                raw = in.readAllBytes();
            }
            String body = new String(raw, StandardCharsets.UTF_8);
            Request request = new Request(ex.getRequestMethod(), ex.getRequestURI().getPath(),
                    ex.getRequestURI().getRawQuery(), ex.getRequestHeaders(), body, store);
            request.raw = raw;
            Reply reply;
            try {
                synchronized (store) {
                    if (request.path.equals(failNext)) {
                        failNext = null;
                        reply = Reply.failWithStatus(503, 503, "Service unavailable");
                    } else {
                        reply = router.dispatch(request);
                    }
                }
            } catch (RuntimeException failure) {
                failure.printStackTrace();
                reply = Reply.failWithStatus(500, 500, "Server error: " + failure);
            }
            for (Map.Entry<String, String> h : request.replyHeaders.entrySet()) {
                ex.getResponseHeaders().set(h.getKey(), h.getValue());
            }
            ex.getResponseHeaders().set("Content-Type", reply.contentType);
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI() + " -> " + reply.status);
            ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            if (reply.body.length > 0) ex.getResponseBody().write(reply.body);
        } finally {
            ex.close();
        }
    }
}
