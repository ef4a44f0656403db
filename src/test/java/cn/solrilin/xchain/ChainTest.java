/*
 * Drives a Chain through a test Ctx and Server and asserts what each request reaches: the order in
 * which filters and routes run, which handler ends the chain, what fuzzy pieces capture, how
 * annotated controllers bind, how protocol, method and content types are checked, how errors and
 * counts reach the server, and that pre-matching takes the same routes as a plain walk. Handlers
 * record into trace or a context's rendered list. JUnit builds a fresh instance, and so a fresh
 * chain and server, for each test.
 */
package cn.solrilin.xchain;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ChainTest {
    /** The caller's request context: fields set by the test, results kept. */
    static class Ctx extends Context {
        final String protocol, method;
        String contentType, accept;
        final List<Object> rendered = new ArrayList<>();

        Ctx(String protocol, String method, String path) { this.protocol = protocol; this.method = method; this.path = path; }
        @Override public String protocol() { return protocol; }
        @Override public String id() { return "1"; }
        @Override public String method() { return method; }
        @Override public String contentType() { return contentType; }
        @Override public String accept() { return accept; }
        /**
         * Keeps each result so a test can tell which controller method answered.
         */
        @Override public void render(Object result, String contentType) { rendered.add(result); }
    }

    /** The caller's server: settings from a map, errors and counts kept. */
    static class Server implements IMvc<Ctx> {
        final Map<String, Object> attrs = new HashMap<>();
        final List<Throwable> errors = new ArrayList<>();
        final Map<String, Long> counts = new HashMap<>();

        @Override public String getName() { return "test"; }
        @Override public <V> V getAttr(String key, Class<V> type, V defaultValue) { return attrs.containsKey(key) ? type.cast(attrs.get(key)) : defaultValue; }
        @Override public void errHandle(Ctx ctx, Throwable ex) { errors.add(ex); }
        @Override public void countByPattern(String time, long count) { counts.put(time, count); }
    }

    final Server server = new Server();
    final Chain<Ctx> chain = new Chain<>(server);
    final List<String> trace = new ArrayList<>();

    /**
     * A null protocol sends the request to the "" chain, which routes registered without a
     * protocol join.
     */
    static Ctx get(String path) { return new Ctx(null, "GET", path); }


    @Test
    public void routesRunInTurnUntilOneEnds() {
        // For /users/7, A returns true and goes on, and B's matcher gives 1 for GET, so B is
        // skipped. C then runs and ends the chain, since D never runs. For /users/0, A returns
        // false at once. handle still returns true both times.
        chain.route("/users/{id}", ctx -> { int id = ctx.param("id", Integer.class); trace.add("A" + id); return id != 0; })
            .route(null, "/users/{id}", ctx -> "POST".equals(ctx.method()) ? 0 : 1, ctx -> { trace.add("B"); return true; })
            .route("/users/{id}", ctx -> { trace.add("C"); })
            .route("/users/{id}", ctx -> { trace.add("D"); return true; });
        assertTrue(chain.handle(get("/users/7")));
        assertTrue(chain.handle(get("/users/0")));
        assertEquals(asList("A7", "C", "A0"), trace);
    }


    @Test
    public void filtersRunByOrderBeforeRoutesAndCanRefuse() {
        // The filters are registered after the route yet run before it, f1 then f2. The /other
        // prefix does not begin /api/ok, so that filter never runs. On /api/deny, f2 refuses, so
        // the route is skipped and handle returns false.
        chain.route("/api/{x}", ctx -> { trace.add("route"); })
            .filter(null, "/api", 2, ctx -> { trace.add("f2"); return !ctx.path.equals("/api/deny"); })
            .filter(null, "/api", 1, ctx -> { trace.add("f1"); return true; })
            .filter(null, "/other", 0, ctx -> { trace.add("other"); return true; });
        assertTrue(chain.handle(get("/api/ok")));
        assertFalse(chain.handle(get("/api/deny")));
        assertEquals(asList("f1", "f2", "route", "f1", "f2"), trace);
    }


    @Test
    public void piecesMatchWholeAndAMissCapturesNothing() {
        // For /n/5a, \d+ must match the whole piece, so both digit handlers miss and {name} sees
        // only its own token. For /n/5, the id route returns false, so {name} is never reached.
        chain.filter(null, "/", 0, ctx -> { trace.add("all"); return true; })
            .filter(null, "/n/{v:\\d+}", 1, ctx -> { trace.add("digits"); return true; })
            .route("/n/{id:\\d+}", ctx -> { trace.add("id"); return false; })
            .route("/n/{name}", ctx -> { trace.add(ctx.pathToken.toString()); return false; });
        chain.handle(get("/n/5a"));
        chain.handle(get("/n/5"));
        assertEquals(asList("all", "{name=5a}", "all", "digits", "id"), trace);
    }


    /**
     * The class path lacks a leading slash, yet requests to /users/... still reach these methods.
     */
    @Route(path = "users")
    static class Users {
        /**
         * Joined to the class path, this guards /users/admin; a request with no token parameter
         * passes null and is refused.
         */
        @Filter(prefix = "/admin")
        boolean guard(String token) { return "secret".equals(token); }

        /**
         * With no page parameter, page arrives empty, so /users/6 renders page -1.
         */
        @Route(path = "/{id:\\d+}")
        String show(int id, Optional<Integer> page) { return "user " + id + " page " + page.orElse(-1); }

        @Route(path = "/admin/{op}")
        String admin(String op) { return op; }
    }

    /**
     * exclusive = false lets the matching Users route run too. As an inner class, Audit can write
     * to this test's trace.
     */
    @Route(path = "/users", exclusive = false)
    class Audit {
        /**
         * /users/admin/ping has three pieces against two here, so audit sees only /users/5 and
         * /users/6.
         */
        @Route(path = "/{id}")
        void audit(Ctx ctx) { trace.add("audit " + ctx.path); }
    }


    @Test
    public void resolveBindsAnnotatedControllers() {
        chain.resolve(new Audit(), new Users());
        Ctx paged = get("/users/5");
        paged.paramProvider.put("page", "2");
        Ctx unpaged = get("/users/6"), admin = get("/users/admin/ping"), refused = get("/users/admin/ping");
        admin.paramProvider.put("token", "secret");
        for (Ctx ctx : asList(paged, unpaged, admin)) assertTrue(chain.handle(ctx));
        // With no token, guard refuses, so handle returns false and nothing renders.
        assertFalse(chain.handle(refused));
        assertEquals(asList("user 5 page 2"), paged.rendered);
        assertEquals(asList("user 6 page -1"), unpaged.rendered);
        assertEquals(asList("ping"), admin.rendered);
        assertTrue(refused.rendered.isEmpty());
        assertEquals(asList("audit /users/5", "audit /users/6"), trace);
    }


    static class Api {
        /**
         * post() sends "Post" against "post", so request methods compare case-insensitively.
         */
        @Route(path = "/q", method = "post", consume = "application/json", produce = "text/plain")
        String q() { return "q"; }

        @Route(path = "/boom")
        void boom() { throw new IllegalStateException("boom"); }
    }


    static Ctx post(String contentType, String accept) {
        Ctx ctx = new Ctx(null, "Post", "/q");
        ctx.contentType = contentType;
        ctx.accept = accept;
        return ctx;
    }


    @Test
    public void handleKeepsProtocolsApartAndChecksTheRequest() {
        // "HTTP" takes the "http" request, the unprotocolled route takes the null one, and "ws"
        // reaches nothing.
        chain.route("HTTP", "/p", ctx -> { trace.add("http"); })
            .route("/p", ctx -> { trace.add("none"); })
            .resolve(new Api());
        assertTrue(chain.handle(new Ctx("http", "GET", "/p")));
        assertTrue(chain.handle(get("/p")));
        assertFalse(chain.handle(new Ctx("ws", "GET", "/p")));
        assertEquals(asList("http", "none"), trace);

        assertTrue(chain.handle(post("application/json; charset=utf-8", "text/html, */*")));
        // Each of these misses one check: the method, the content type, accept (application/json
        // against text/plain), and then a path with no route.
        assertFalse(chain.handle(new Ctx(null, "GET", "/q")));
        assertFalse(chain.handle(post("text/xml", "text/plain")));
        assertFalse(chain.handle(post("application/json", "application/json")));
        assertFalse(chain.handle(get("/nothing")));

        // The exception makes handle return false and reaches errHandle as thrown, not wrapped.
        assertFalse(chain.handle(get("/boom")));
        assertEquals(1, server.errors.size());
        assertEquals("boom", server.errors.get(0).getMessage());
        assertSame(IllegalStateException.class, server.errors.get(0).getClass());
    }


    @Test
    public void handledRoutesAreCountedByTheServersPattern() {
        // With the pattern yyyy, all three handles share one bucket, giving 3; /missed matches
        // nothing and adds no count.
        server.attrs.put("countByPattern", "yyyy");
        chain.route("/c", ctx -> { });
        for (int i = 0; i < 3; i++) chain.handle(get("/c"));
        chain.handle(get("/missed"));
        assertEquals(Long.valueOf(3), server.counts.get(new SimpleDateFormat("yyyy").format(new Date())));
    }


    @Test
    public void toStringListsEachProtocolsHandlers() {
        // A filter prints as path(order) under its protocol; a route with no methods prints as its
        // bare path under "".
        chain.filter("ws", "/a", 3, ctx -> true).route("/b/{x}", ctx -> { });
        String s = chain.toString();
        assertTrue(s, s.contains("\"ws\": {\n\t\t/a(3)") && s.contains("\"\": {\n\t\t/b/{x}"));
    }


    /** The routes that take each request, then one route registered after the first handle. */
    List<String> walk(boolean preMatch, String[] handlers, String[] requests) {
        // The setting goes in before each fresh Chain is built.
        server.attrs.put("chainPreMatch", preMatch);
        Chain<Ctx> c = new Chain<>(server);
        List<String> taken = new ArrayList<>();
        for (String h : handlers) {
            // An F marks a filter whose prefix is the rest of the string. Every route returns
            // false, so each request records at most its first matching route.
            if (h.startsWith("F")) c.filter(null, h.substring(1), 0, ctx -> true);
            else c.route(h, ctx -> { taken.add(ctx.path + " " + h); return false; });
        }
        for (String r : requests) c.handle(get(r));
        // A route added after the first handle must still be matched.
        c.route("/{n}/b", ctx -> { taken.add(ctx.path + " late"); return false; });
        c.handle(get("/z/b"));
        assertEquals("/z/b late", taken.get(taken.size() - 1));
        return taken;
    }


    @Test
    public void preMatchedJumpsTakeTheSameRoutesAsThePlainWalk() {
        // For /a/x, both /a/b and /a/{id:\d+} miss at piece 1 with code 2, so /a/{name} takes it.
        // /a/b/c gets -1 from every route and records nothing.
        String[][][] cases = {
            {{"/a/b", "/a/{id:\\d+}", "/a/{name}"}, {"/a/5", "/a/b", "/a/x", "/a/b/c"}},
            {{"F/api", "/{x}/b/c", "/api/a"}, {"/api/b/c", "/api/a", "/api/z"}},
            {{"/a/b", "/a/c", "/d"}, {"/a/c", "/d", "/z/b", "/a"}},
        };
        for (String[][] c : cases) assertEquals(asList(c[0]).toString(), walk(false, c[0], c[1]), walk(true, c[0], c[1]));
    }


    enum Unit { KB, MB }


    @Test
    public void paramConvertsToTheAskedType() {
        // The path token 7 wins over the provided 42.
        Ctx ctx = get("/");
        ctx.paramProvider.put("n", "42");
        ctx.pathToken.put("n", "7");
        ctx.paramProvider.put("c", "x");
        ctx.paramProvider.put("u", "MB");
        // int.class wraps to Integer and converts through Integer.valueOf("7").
        assertEquals(Integer.valueOf(7), ctx.param("n", int.class));
        assertEquals(Long.valueOf(7), ctx.param("n", Long.class));
        // Character has no valueOf(String), so a one-character string is converted directly.
        assertEquals(Character.valueOf('x'), ctx.param("c", char.class));
        // Enums convert through their implicit static valueOf(String).
        assertEquals(Unit.MB, ctx.param("u", Unit.class));
        assertSame(ctx, ctx.param("any", Context.class));
        assertNull(ctx.param("missing", Integer.class));
        // Integer.valueOf("x") fails inside the reflective call, and param rethrows that as an
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> ctx.param("c", Integer.class));
    }
}
