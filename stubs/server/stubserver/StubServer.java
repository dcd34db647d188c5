package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's servers (api.example, ads.example, push.example and the image hosts):
 * answers every request the app makes, routed on the path and the hi header, from the catalogue
 * in stubs/data (system property stubserver.data). Listens on port 80 (property stubserver.port) of
 * the address that api.example resolves to: stubs/hosts maps the app's host names to this machine.
 *
 * Every request is recorded: records() / records(hi) for tests, and one line per request appended
 * to target/stub-server.log (property stubserver.log).
 */
public final class StubServer {

    /** The headers HeaderUtil adds to every API request (values URL-encoded by the app). */
    private static final String[] APP_HEADERS = { "hc", "hmd", "hsz", "hv", "hsv", "hu", "ha", "ham", "hi" };

    private static HttpServer server;
    private static Catalogue catalogue;
    private static final List<Map<String, String>> RECORD = Collections.synchronizedList(new ArrayList<>());

    private StubServer() {
    }

    /** Starts the server; does nothing when it already runs in this JVM (this class loader). */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        int port = Integer.parseInt(System.getProperty("stubserver.port", "80"));
        try {
            catalogue = new Catalogue(Paths.get(System.getProperty("stubserver.data", "stubs/data")));
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("api.example"), port), 50);
            s.createContext("/", StubServer::handle);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }));
            s.start();
            server = s;
        } catch (IOException e) {
            throw new IllegalStateException("stub server cannot start on port " + port + ": " + e, e);
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /**
     * What the app sent, oldest first. Each record: method, host, path, query, hi (decoded; "" for
     * the ads request), status (of the answer), header.NAME for each app header (decoded) and
     * param.NAME for each query and form parameter (decoded; a bare key gives "").
     */
    public static List<Map<String, String>> records() {
        synchronized (RECORD) {
            return new ArrayList<>(RECORD);
        }
    }

    /** The records of one interface (hi header value, e.g. "126"). */
    public static List<Map<String, String>> records(String hi) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> r : records()) {
            if (hi.equals(r.get("hi"))) {
                out.add(r);
            }
        }
        return out;
    }

    public static void clearRecords() {
        RECORD.clear();
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("stub server on 127.0.0.1:" + System.getProperty("stubserver.port", "80")
                + ", data " + Paths.get(System.getProperty("stubserver.data", "stubs/data")).toAbsolutePath()
                + ", log " + logPath().toAbsolutePath());
        Runtime.getRuntime().addShutdownHook(new Thread(StubServer::stop));
        new CountDownLatch(1).await();
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String path = uri.getPath();
            Map<String, String> params = new LinkedHashMap<>();
            if ("/a.jpg".equals(path) && uri.getRawQuery() != null && uri.getRawQuery().startsWith("imageurl=")) {
                // the resize proxy gets the picture URL unencoded, followed by &ram=
                String raw = uri.getRawQuery().substring("imageurl=".length());
                int ram = raw.lastIndexOf("&ram=");
                params.put("imageurl", ram < 0 ? raw : raw.substring(0, ram));
                params.put("ram", ram < 0 ? "" : raw.substring(ram + 5));
            } else {
                form(uri.getRawQuery(), params);
            }
            form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
            Map<String, String> headers = new LinkedHashMap<>();
            for (String name : APP_HEADERS) {
                String v = ex.getRequestHeaders().getFirst(name);
                if (v != null) {
                    headers.put(name, URLDecoder.decode(v, StandardCharsets.UTF_8));
                }
            }
            Catalogue.Reply reply;
            try {
                reply = route(path, headers, params);
            } catch (RuntimeException e) {
                reply = new Catalogue.Reply(500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (reply == null) {
                reply = new Catalogue.Reply(404, "text/plain", ("no such item: " + path).getBytes(StandardCharsets.UTF_8));
            }
            String host = ex.getRequestHeaders().getFirst("Host");
            record(ex.getRequestMethod(), host == null ? "" : host.replaceFirst(":\\d+$", ""), path,
                    uri.getRawQuery(), headers, params, reply.status());
            ex.getResponseHeaders().set("Content-Type", reply.type());
            ex.sendResponseHeaders(reply.status(), reply.body().length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply.body());
            }
        } finally {
            ex.close();
        }
    }

    private static void form(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                into.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    private static Catalogue.Reply route(String path, Map<String, String> h, Map<String, String> p) {
        LocalDateTime now = LocalDateTime.now();
        LocalDate today = now.toLocalDate();
        switch (path) {
        case "/content.ashx": // a magazine's <content> URL (hi 11)
            return catalogue.structure(p.get("afid"));
        case "/fashion.ashx": // hi 29
            return catalogue.group(h.get("hc"));
        case "/Interface/AdvertiseInterface.ashx": // hi ""
            return catalogue.adverts(p);
        case "/PushService.ashx": // hi 102
            return catalogue.push(h.get("hu"), now);
        case "/track/show":
        case "/track/click": // entrance-ad trackers
            return catalogue.entrance(p.get("ad")) == null ? null : Catalogue.Reply.text("text/plain", "ok");
        case "/service.ashx":
            break;
        default:
            return catalogue.file(path, p, today);
        }
        String hi = h.getOrDefault("hi", "");
        switch (hi) {
        case "3003":
            return catalogue.catalogue();
        case "29":
            return catalogue.group(h.get("hc"));
        case "3001":
            return catalogue.dailyNewsIndex(today);
        case "3002":
            return catalogue.dailyNewsDetail(p, today);
        case "118":
            return catalogue.serverTime(now);
        case "126":
            return catalogue.entranceAd(today);
        case "25":
            return catalogue.hotApps();
        case "101":
            return catalogue.recommendedApps();
        case "102":
            return catalogue.push(h.get("hu"), now);
        case "10":
            return catalogue.update(h.get("hv"));
        case "11": // device registration: the device is in the headers
            return h.get("hu") == null ? Catalogue.fail("no device uuid (hu)")
                    : Catalogue.ok("{\"uuid\":" + Catalogue.q(h.get("hu")) + "}");
        case "17": // daily-news click
            try {
                return catalogue.newsById(Long.parseLong(p.getOrDefault("id", "").trim()), today) != null
                        ? Catalogue.ok("") : Catalogue.fail("unknown daily news id " + p.get("id"));
            } catch (NumberFormatException e) {
                return Catalogue.fail("no daily news id");
            }
        case "127": // entrance-ad trace
            return catalogue.entrance(p.get("advid")) != null ? Catalogue.ok("")
                    : Catalogue.fail("unknown ad " + p.get("advid"));
        case "12": // feedback: needs some text
            for (String v : p.values()) {
                if (!v.isBlank()) {
                    return Catalogue.ok("");
                }
            }
            return Catalogue.fail("empty feedback");
        case "13": // magazine download started
        case "14": // usage log
        case "21": // push opened
        case "104": // location
        case "128": // push received
        case "2012": // InMobi ad shown/closed
            return Catalogue.ok("");
        default:
            return Catalogue.fail("unknown interface hi=" + hi);
        }
    }

    private static void record(String method, String host, String path, String query, Map<String, String> headers,
            Map<String, String> params, int status) {
        Map<String, String> r = new LinkedHashMap<>();
        r.put("method", method);
        r.put("host", host);
        r.put("path", path);
        r.put("query", query);
        r.put("hi", headers.get("hi"));
        r.put("status", String.valueOf(status));
        headers.forEach((k, v) -> r.put("header." + k, v));
        params.forEach((k, v) -> r.put("param." + k, v));
        RECORD.add(Collections.unmodifiableMap(r));
        String line = LocalDateTime.now() + " " + method + " " + host + path + (query == null ? "" : "?" + query)
                + (headers.containsKey("hi") ? " hi=" + headers.get("hi") : "") + " -> " + status
                + (headers.isEmpty() ? "" : " headers=" + headers) + (params.isEmpty() ? "" : " params=" + params)
                + "\n";
        try {
            synchronized (RECORD) {
                Path log = logPath();
                if (log.getParent() != null) {
                    Files.createDirectories(log.getParent());
                }
                Files.writeString(log, line, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
        } catch (IOException e) {
            System.err.println("stub server: cannot write log: " + e);
        }
    }

    private static Path logPath() {
        return Paths.get(System.getProperty("stubserver.log", "target/stub-server.log"));
    }
}
