// A small working replacement of the FX-rates feed that the app's currency calculator downloads
// (properties.json fx_rates_url), for local runs and tests. GET /fxrates.json answers the rates per
// GBP as strings under "rates" and the currencies' long names under "prodCurrencies"."FX", built at
// each request from the table seeded from fx_rates.csv (tests may change a rate with setRate).
package server;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class FxRatesServer {
    public static final int DEFAULT_PORT = 18091;

    private static final Map<String, String> NAMES = new LinkedHashMap<>();
    private static final Map<String, String> RATES = new LinkedHashMap<>();
    private static int downloads;
    private static FxRatesServer running;

    private final HttpServer http;

    private FxRatesServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts the feed on localhost:{@code port}, or returns it when it already runs. */
    public static synchronized FxRatesServer start(int port) throws IOException {
        if (running == null) {
            reset();
            running = new FxRatesServer(port);
        }
        return running;
    }

    public static FxRatesServer start() throws IOException { return start(DEFAULT_PORT); }

    public static synchronized FxRatesServer running() { return running; }

    public void stop() {
        synchronized (FxRatesServer.class) {
            if (running == this) running = null;
        }
        http.stop(0);
    }

    /** Puts the rates back to fx_rates.csv and forgets the downloads served. */
    public static synchronized void reset() {
        NAMES.clear();
        RATES.clear();
        downloads = 0;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                FxRatesServer.class.getResourceAsStream("fx_rates.csv"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (line.isBlank() || line.startsWith("#")) continue;
                String[] f = line.split(";");
                NAMES.put(f[0], f[1]);
                RATES.put(f[0], f[2]);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Sets the units of {@code code} per 1 GBP, e.g. setRate("EUR", "1.2000"). */
    public static synchronized void setRate(String code, String perGbp) {
        if (!NAMES.containsKey(code)) throw new IllegalArgumentException("No such currency in the feed: " + code);
        RATES.put(code, perGbp);
    }

    /** How many times the feed has been downloaded since the last reset. */
    public static synchronized int downloads() { return downloads; }

    private void handle(HttpExchange ex) throws IOException {
        byte[] body;
        int status = 200;
        synchronized (FxRatesServer.class) {
            if (!ex.getRequestMethod().equals("GET") || !ex.getRequestURI().getPath().equals("/fxrates.json")) {
                status = 404;
                body = "{\"error\":\"No such resource\"}".getBytes(StandardCharsets.UTF_8);
            } else {
                downloads++;
                body = new ObjectMapper().writeValueAsBytes(Map.of("rates", RATES, "prodCurrencies", Map.of("FX", NAMES)));
            }
        }
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
        ex.close();
    }
}
