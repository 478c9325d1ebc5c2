package server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import static server.Store.str;

/**
 * Stand-in for the shop's web API, news: v1/wsnews/news/ (the endpoint StaticWebUrls page 12
 * names), from data/news.json. The article pages under it are web pages; none are served.
 */
final class NewsApi {

    private NewsApi() {
    }

    static void register(Router router, Store store) {
        List<Map<String, Object>> news = data("news.json");
        router.get("/v1/wsnews/news", r -> list(news));
    }

    /** Every article, newest first, as ArticlesActivity reads them: {"id", "title", "date"}. */
    static Reply list(List<Map<String, Object>> news) {
        List<Map<String, Object>> sorted = new ArrayList<>(news);
        sorted.sort(Comparator.comparing((Map<String, Object> a) -> str(a, "date")).reversed());
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> a : sorted) {
            out.add(Json.obj("id", str(a, "id"), "title", str(a, "title"), "date", str(a, "date")));
        }
        return Reply.ok(out);
    }

    /** A list of records from a file of the data directory (empty when the file is missing). */
    static List<Map<String, Object>> data(String file) {
        try {
            java.nio.file.Path p = Paths.get(System.getProperty("stub.data", "stubs/server/data"), file);
            if (!Files.exists(p)) return new ArrayList<>();
            return new ArrayList<>(Store.list(Json.parse(new String(Files.readAllBytes(p), StandardCharsets.UTF_8))));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
