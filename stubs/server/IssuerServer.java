// A small working replacement of the card issuer's server, for local runs and tests.
// This file is its HTTP side (the JDK's com.sun.net.httpserver): start/stop, routing of
// /<customer_code>/<sponsor_code>/<endpoint> (both leading segments are ignored), the extra pages
// (/banner.png, /pages/<name>, /offers, /acs, /acs/return, /pin/reveal), and the static API tests use.
// Run it (with AtmServer and FxRatesServer beside it) with:
// java -cp <classes>:<jackson jars> server.IssuerServer [port] [none|mandatory] [upgradeUrl]
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class IssuerServer {
    public static final int DEFAULT_PORT = 18089;

    private static final Bank BANK = new Bank();
    private static IssuerServer running;

    private final HttpServer http;
    private final ExecutorService pool;
    private final Api api = new Api(BANK);
    private volatile boolean log = Boolean.getBoolean("issuer.log");

    private IssuerServer(int port) throws IOException {
        String host = System.getProperty("issuer.host");
        InetAddress address = host == null ? InetAddress.getLoopbackAddress() : InetAddress.getByName(host);
        http = HttpServer.create(new InetSocketAddress(address, port), 50);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "issuer-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    // ------------------------------------------------------------------ API for tests and main()

    /** Starts the replacement on localhost:{@code port} (0 = any free port); if it already runs on that port, returns it. */
    public static synchronized IssuerServer start(int port) throws IOException {
        if (running != null) {
            if (port == 0 || running.port() == port) return running;
            throw new IllegalStateException("The issuer replacement already runs on port " + running.port());
        }
        running = new IssuerServer(port);
        return running;
    }

    /** Starts it on the default port 18089. */
    public static IssuerServer start() throws IOException { return start(DEFAULT_PORT); }

    /** The running instance, or null. */
    public static synchronized IssuerServer running() { return running; }

    /** Stops serving. The state stays as it is until {@link #reset()}. */
    public void stop() {
        synchronized (IssuerServer.class) {
            if (running == this) running = null;
        }
        http.stop(0);
        pool.shutdownNow();
    }

    public int port() { return http.getAddress().getPort(); }

    /** e.g. "http://localhost:18089" (the app's server_url; the SDK appends /cust01/spon01/<endpoint>). */
    public String url() { return "http://localhost:" + port(); }

    /** The state, shared by every start of the server in this JVM; see Bank's read methods. */
    public static Bank bank() { return BANK; }

    /** Puts the state back to the seed (also forgets certificates, payments and tokens). */
    public static void reset() { BANK.reset(); }

    /** The answer of /checkForUpgrades: "none", or "mandatory" with an upgrade URL (empty = this server's /pages/upgrade). */
    public static void setUpgrade(String type, String upgradeUrl) { BANK.setUpgrade(type, upgradeUrl); }

    /** Logs each request to stderr. */
    public IssuerServer logRequests(boolean on) { log = on; return this; }

    /** Arguments: [port] [none|mandatory] [upgradeUrl]; also -Dissuer.upgrade, -Dissuer.upgradeUrl, -Dissuer.host. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("issuer.port", DEFAULT_PORT);
        if (args.length > 1) setUpgrade(args[1], args.length > 2 ? args[2] : "");
        IssuerServer s = start(port).logRequests(true);
        System.out.println("Card issuer replacement on " + s.url() + "/<customer_code>/<sponsor_code>/<endpoint>"
                + " (upgrade check: " + BANK.upgradeType() + ")");
        System.out.println("Sign in as alice / Password1 (memorable date 25121990) or bob / Secret123 (18061994);"
                + " register Carol with card 5355220030003010 and date of birth 1992-11-30.");
        AtmServer.start();
        FxRatesServer.start();
        System.out.println("Beside it: the ATM-locations API on http://localhost:" + AtmServer.DEFAULT_PORT + "/atms/v1/atm"
                + " and the FX-rates feed on http://localhost:" + FxRatesServer.DEFAULT_PORT + "/fxrates.json");
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws IOException {
        Api.Reply r;
        try {
            r = dispatch(ex);
        } catch (Bank.Fail f) {
            r = api.error(f);
        } catch (RuntimeException e) {
            e.printStackTrace();
            r = api.error(new Bank.Fail(500, "Internal error: " + e, "CWS0500"));
        }
        if (log) System.err.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + r.status());
        try {
            ex.getResponseHeaders().set("Content-Type", r.contentType());
            ex.getResponseHeaders().set("Cache-Control", "no-store");
            ex.sendResponseHeaders(r.status(), r.body().length == 0 ? -1 : r.body().length);
            try (OutputStream out = ex.getResponseBody()) { out.write(r.body()); }
        } finally {
            ex.close();
        }
    }

    private Api.Reply dispatch(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod().toUpperCase();
        URI uri = ex.getRequestURI();
        String path = uri.getRawPath();
        Map<String, String> query = form(uri.getRawQuery());
        byte[] body = ex.getRequestBody().readAllBytes();
        String host = ex.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host == null || host.isEmpty() ? "localhost:" + port() : host);

        switch (path) {
            case "/banner.png":
                return new Api.Reply(200, "image/png", Png.image(640, 100, 0x1F4E9C, 80, 20, 0xF2C94C));
            case "/offers":
                return Api.html(200, "Offers", "<h1>Offers</h1><p>No offers at the moment.</p>");
            case "/acs":
            case "/acs/return":
            case "/pin/reveal": {
                if (!method.equals("POST") && !path.equals("/acs")) throw new Bank.Fail(405, "Use POST for " + path);
                Map<String, String> f = new LinkedHashMap<>(query);
                f.putAll(form(new String(body, StandardCharsets.ISO_8859_1)));
                synchronized (BANK) {
                    return path.equals("/acs") ? api.acsPage(f) : path.equals("/acs/return") ? api.acsReturn(f) : api.revealPin(f);
                }
            }
            default:
        }
        if (path.startsWith("/pages/") && path.length() > 7) {
            String name = URLDecoder.decode(path.substring(7), StandardCharsets.UTF_8);
            return Api.html(200, name, "<h1>" + Api.esc(name) + "</h1><p>Placeholder page.</p>");
        }
        String[] seg = path.split("/", -1);                       // "", customer, sponsor, endpoint
        if (seg.length != 4 || seg[1].isEmpty() || seg[2].isEmpty() || seg[3].isEmpty())
            throw new Bank.Fail(404, "No such resource: " + path);
        synchronized (BANK) {
            return api.json(200, api.handle(method, seg[3], query, ex.getRequestHeaders(), body, base));
        }
    }

    /** Decodes a query string or a form body (UTF-8, '+' as space). */
    private static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            try {
                m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                throw new Bank.Fail(400, "Badly encoded parameter: " + pair);
            }
        }
        return m;
    }
}
