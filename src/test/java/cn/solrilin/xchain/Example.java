package cn.solrilin.xchain;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Example: serves a {@link Chain} over HTTP on 127.0.0.1 with the JDK's own server. The first
 * argument is the port, 8080 by default.
 */
public class Example implements IMvc<Example.HttpContext> {
    static final Logger log = LoggerFactory.getLogger(Example.class);
    /**
     * Settings; a key that is not here is read from the system properties (-DchainPreMatch=false)
     */
    static final Map<String, Object> settings = Collections.singletonMap("countByPattern", "MM-dd HH:mm");


    @Override
    public String getName() { return "example"; }


    @Override
    public <V> V getAttr(String key, Class<V> type, V defaultValue) {
        // A system property is a string, so Boolean settings are parsed: -DchainPreMatch=false
        // gives Boolean.FALSE.
        Object v = settings.containsKey(key) ? settings.get(key) : System.getProperty(key);
        if (v == null) return defaultValue;
        return type.cast(type == Boolean.class ? Boolean.valueOf(v.toString()) : v);
    }


    @Override
    public void errHandle(HttpContext ctx, Throwable ex) {
        log.warn("request {} failed", ctx.id(), ex);
        // A handler may already have replied, so 500 goes out only when nothing was answered.
        // String.valueOf turns a null message into "null".
        if (!ctx.answered) ctx.answer(500, String.valueOf(ex.getMessage()), null);
    }


    @Override
    public void countByPattern(String time, long count) { log.info("{}: {} requests handled", time, count); }


    /**
     * One exchange
     */
    static class HttpContext extends Context {
        static final AtomicLong ids = new AtomicLong();
        final HttpExchange exchange;
        /**
         * One counter serves every context, so ids run 1, 2, 3 and so on.
         */
        final String id = String.valueOf(ids.incrementAndGet());
        boolean answered;

        HttpContext(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            this.path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            // Each pair splits at its first = only, a key without = maps to "", and a repeated key
            // keeps its last value.
            if (query != null) for (String kv : query.split("&")) {
                String[] p = kv.split("=", 2);
                // URLDecoder's checked encoding exception is why the constructor throws
                // IOException.
                paramProvider.put(URLDecoder.decode(p[0], "UTF-8"), p.length > 1 ? URLDecoder.decode(p[1], "UTF-8") : "");
            }
        }

        @Override public String protocol() { return "http"; }
        @Override public String id() { return id; }
        @Override public String method() { return exchange.getRequestMethod(); }
        @Override public String contentType() { return exchange.getRequestHeaders().getFirst("Content-Type"); }
        @Override public String accept() { return exchange.getRequestHeaders().getFirst("Accept"); }
        @Override public void render(Object result, String contentType) { answer(200, result == null ? "" : result.toString(), contentType); }

        void answer(int code, String body, String contentType) {
            // The flag is set before sending, so errHandle and main see the exchange as answered
            // even if writing fails.
            answered = true;
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", contentType == null ? "text/plain" : contentType);
            try (OutputStream out = exchange.getResponseBody()) {
                // Length -1 tells the JDK server there is no body; otherwise it sends the exact
                // byte count.
                exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
                out.write(bytes);
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        }

        String body() {
            // Lines are joined by \n, so a final newline is dropped.
            return new BufferedReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).lines().collect(Collectors.joining("\n"));
        }
    }


    /**
     * Notes kept in memory; writing takes ?key=secret
     */
    @Route(path = "/notes", protocol = "http")
    public static class Notes {
        final Map<Integer, String> notes = new ConcurrentHashMap<>();
        final AtomicInteger ids = new AtomicInteger();

        /**
         * The default prefix covers every /notes request. GET passes, and other methods need
         * key=secret. A refusal sends 403 itself, so main adds no 404.
         */
        @Filter
        boolean writeKey(HttpContext ctx, String key) {
            if ("GET".equals(ctx.method()) || "secret".equals(key)) return true;
            ctx.answer(403, "key required", null);
            return false;
        }

        @Route(path = "/{id:\\d+}", method = "GET")
        String show(int id, Optional<Boolean> upper) {
            String note = notes.get(id);
            if (note == null) throw new IllegalArgumentException("no note " + id);
            return upper.orElse(false) ? note.toUpperCase() : note;
        }

        /**
         * Keeps Route's default path and accepts only POST with a text/plain content type.
         */
        @Route(method = "POST", consume = "text/plain")
        String add(HttpContext ctx) {
            // Notes and ids are shared across requests, and the first note gets id 1.
            int id = ids.incrementAndGet();
            notes.put(id, ctx.body());
            return "note " + id;
        }
    }


    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Chain<HttpContext> chain = new Chain<>(new Example()).resolve(new Notes());
        chain.route("http", "/hello/{name}", ctx -> { ctx.render("hello " + ctx.param("name"), null); });
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", exchange -> {
            HttpContext ctx = new HttpContext(exchange);
            // A false result with nothing sent means no route took the request.
            if (!chain.handle(ctx) && !ctx.answered) ctx.answer(404, "not found", null);
            exchange.close();
        });
        http.start();
        log.info("serving on http://127.0.0.1:{}/", port);
    }
}
