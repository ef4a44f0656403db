/*
 * Dispatches each request context through a per-protocol chain of filter and route handlers,
 * registered directly or found by reflection on annotated controller methods. register keeps one
 * doubly linked list of Node per lowercased protocol key, ordered by the handlers' compareTo, and
 * clears the head's pre-match state on every change. handle(T) looks up the head for the context's
 * protocol and lazily runs preMatch, which builds per-node jump tables keyed by match code. Each
 * Node then matches, runs its handler and passes control to its next node or to a jump target.
 * Linking and table building both lock protocolMap, while dispatch reads nodes without that lock
 * and relies on the head's volatile preMatched flag.
 */
package cn.solrilin.xchain;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 责任链
 */
public class Chain<T extends Context> {
    protected static final Logger                  log         = LoggerFactory.getLogger(Chain.class);
    /**
     * 链式结构
     * {@link Handler}
     */
    protected final        Map<String, Node>       protocolMap = new ConcurrentHashMap<>();
    /**
     * Supplies the chainPreMatch and countByPattern attributes, the server name shown in log
     * lines, the countByPattern callback for the counter, and errHandle for exceptions raised
     * during dispatch.
     */
    protected final        IMvc<T>                 server;
    /**
     * 执行计数器
     */
    volatile Counter counter;


    public Chain(IMvc<T> server) {
        this.server = server;
    }


    /**
     * One link in a protocol's chain, wrapping a FilterHandler or RouteHandler. handle matches,
     * runs the handler when the match code is 0, then recurses into the following node, so call
     * depth grows with the number of nodes visited.
     */
    protected class Node implements Handler<T> {
        protected final PathHandler<T> handler;
        /**
         * Written only inside register under the protocolMap lock; pre is null only for the head
         * stored in protocolMap, and next is null only for the last node.
         */
        protected Node pre;
        protected Node next;
        /**
         * 某级路径匹配时(成功)跳到的Node
         */
        protected IntMap<Node> matchJump;
        /**
         * Set on the head only after preMatch has built every table of its chain; register clears it.
         */
        protected volatile boolean preMatched;


        /**
         * Only this node's own links are set; the caller must also point the neighbours at it, as
         * register does. A null handler is rejected with NullPointerException.
         */
        protected Node(Node pre, PathHandler<T> handler, Node next) {
            if (handler == null) throw new NullPointerException();
            this.handler = handler;
            this.pre = pre;
            this.next = next;
        }


        @Override
        public boolean handle(T ctx) throws Throwable {
            // m keeps the match code, which is 0 after a matched filter or route has run, and it
            // selects the jump entry used below.
            int m;
            if (handler instanceof FilterHandler) {
                m = handler.match(ctx);
                if (log.isTraceEnabled()) log.trace("{}, {}: {}({})", logStr(ctx.protocol(), ctx.id(), ctx.method(), ctx.path), "filter " + (m == 0 ? "match" : ("unmatch(" + m + ")")), handler.path, ((FilterHandler)handler).order);
                // A matched filter returning false ends dispatch with false, so the request counts
                // as not handled and handleNoMatch runs; an unmatched filter, or one returning
                // true, goes on.
                if (m == 0 && !handler.handle(ctx)) return false;
            } else if (handler instanceof RouteHandler) {
                m = handler.match(ctx);
                if (log.isTraceEnabled()) log.trace("{}, {}: {}", logStr(ctx.protocol(), ctx.id(), ctx.method(), ctx.path), "route " + (m == 0 ? "match" : ("unmatch(" + m + ")")), handler.path);
                if (m == 0) {
                    // A matched route whose run returns false ends dispatch with true. When it
                    // returns true, the context's pathToken list is cleared before later nodes
                    // match, and the chain continues.
                    if (!Chain.this.handle(handler, ctx)) return true;
                    ctx.pathToken.clear();
                }
            } else {
                // Only the two handler kinds are dispatched; any other PathHandler subclass raises
                // an unchecked exception, which handle(T) passes to errHandle.
                throw new RuntimeException(logStr(ctx.protocol(), ctx.id(), ctx.method(), ctx.path) + "unknown Handler type: " + handler.getClass().getName());
            }

            // The code m picks the jump target, and a code with no entry, or no table at all,
            // falls back to the plain next node. Example: a route with table {-1: X} that returns
            // code -1 continues at X, skipping every node between it and X, while code 2 continues
            // at next.
            Node next = (matchJump == null ? this.next : matchJump.getOrDefault(m, this.next));
            // Reaching the end of the chain yields false, so a request whose matched routes all
            // asked to continue still counts as not handled.
            return next != null && next.handle(ctx);
        }


        @Override
        public String toString() {
            return handler.toString();
        }
    }


    /**
     * Sparse array map from int match codes to values. Key k >= 0 sits at index k of nonNegative
     * and key -k at index k of negative, so negative index 0 is never filled. Example: put(-1, a)
     * then put(2, b) gives negative [null, a] and nonNegative [null, null, b].
     */
    protected class IntMap<E> {
        final ArrayList<E> nonNegative = new ArrayList<>();
        final ArrayList<E> negative = new ArrayList<>();

        void put(int i, E e) {
            if (i >= 0) {
                // The list is padded with nulls up to the key, so one large key allocates every
                // slot below it.
                while (nonNegative.size() <= i) {nonNegative.add(null);}
                nonNegative.set(i, e);
            } else {
                while (negative.size() <= -i) {negative.add(null);}
                negative.set(-i, e);
            }
        }


        E get(int i) {
            if (i >= 0) {
                return (nonNegative.size() > i ? nonNegative.get(i) : null);
            } else {
                return (negative.size() > -i ? negative.get(-i) : null);
            }
        }


        E getOrDefault(int i, E defaultValue) {
            E e = get(i);
            return e == null ? defaultValue : e;
        }


        E remove(int i) {
            if (i >= 0) {
                if (nonNegative.size() <= i) return null;
                // Removing the last slot shrinks the list by one, while any other slot is only
                // nulled. Nulls left before that slot stay, so isEmpty scans for non-null values
                // instead of checking sizes.
                return (i + 1) == nonNegative.size() ? nonNegative.remove(i) : nonNegative.set(i, null);
            } else {
                i = -i;
                if (negative.size() <= i) return null;
                return (i + 1) == negative.size() ? negative.remove(i) : negative.set(i, null);
            }
        }


        boolean isEmpty() { return nonNegative.stream().allMatch(Objects::isNull) && negative.stream().allMatch(Objects::isNull); }


        /**
         * Lowest key slot, derived from the negative list's length: negative [null, a] gives -1.
         */
        int min() { return -(negative.size() - 1); }


        /**
         * Highest key slot: nonNegative [null, null, b] gives 2.
         */
        int max()  { return nonNegative.size() - 1; }


        /**
         * Drops spare list capacity once a table is final, and returns the same map for chaining.
         */
        IntMap<E> freeze() {
            nonNegative.trimToSize();
            negative.trimToSize();
            return this;
        }


        @Override
        public String toString() {
            // Shows only non-null entries, and an empty string when there are none, so
            // Chain.toString prints nothing after a node with an empty table.
            Map<Integer, E> m = new HashMap<>();
            for (int i = 0; i < negative.size(); i++) { if (negative.get(i) != null) m.put(-i, negative.get(i)); }
            for (int i = 0; i < nonNegative.size(); i++) { if (nonNegative.get(i) != null) m.put(i, nonNegative.get(i)); }
            return m.isEmpty() ? "" : m.toString();
        }
    }


    /**
     * 处理 {@link T}
     * @param ctx {@link T}
     * @return 有匹配的Handler时: true; 无: false
     */
    protected boolean handle(T ctx) {
        // handled stays false if dispatch throws, so the catch returns false after errHandle.
        boolean handled = false;
        try {
            // A null protocol maps to the empty key, the same key register uses for handlers
            // without a protocol, and lowercasing makes the lookup case-insensitive.
            Node head = protocolMap.get(Objects.toString(ctx.protocol(), "").toLowerCase());
            if (head != null) {
                // A head that is not preMatched has not been pre-matched, either never or not since
                // the last register, or is being pre-matched by another thread.
                if (!head.preMatched) { preMatch(head); }
                handled = head.handle(ctx);
            }
            // Reached both when the protocol has no chain and when dispatch ended false.
            if (!handled) handleNoMatch(ctx);
            return handled;
        } catch (Throwable ex) {
            // Any Throwable from matching, handlers or preMatch ends here, and handleNoMatch is
            // then not called.
            server.errHandle(ctx, ex);
            return handled;
        }
    }


    /**
     * 执行匹配上的Handler
     * @param h    {@link PathHandler}
     * @param ctx  {@link T}
     * @return true: 继续执行后面的Handler
     */
    protected boolean handle(PathHandler<T> h, T ctx) throws Throwable {
        // Each matched route is logged and counted. The counter is built on first use from the
        // countByPattern attribute, default "MM-dd HH", once under a lock so that concurrent first
        // requests count on the same one. A false result stops the chain.
        log.info("Handle: {}, {}", logStr(ctx.protocol(), ctx.id(), ctx.method(), ctx.path), ctx.paramProvider);
        if (counter == null) synchronized (this) { if (counter == null) counter = new Counter(
            server.getAttr("countByPattern", String.class, "MM-dd HH"),
            server::countByPattern
        ); }
        counter.increment();
        // The route's boolean goes straight back to Node.handle, where false ends the chain with a
        // handled result.
        return h.handle(ctx);
    }


    /**
     * Overridable; the default only logs a warning.
     */
    protected void handleNoMatch(T ctx) {
        log.warn("{}, not found", logStr(ctx.protocol(), ctx.id(), ctx.method(), ctx.path));
    }


    /**
     * Routes are logged here, while filters are logged by resolveFilter before they reach this
     * method.
     */
    public Chain<T> register(PathHandler<T> handler) {
        if (handler instanceof RouteHandler) {
            RouteHandler<T> r = (RouteHandler<T>) handler;
            log.info("Route: " + logStr(r.protocol, null, (r.methods.isEmpty() ? null: String.join(",", r.methods)), r.path));
        }
        // A null protocol and differences of case collapse onto one chain key, matching the lookup
        // in handle(T).
        String protocol = Objects.toString(handler.protocol, "").toLowerCase();
        // Same monitor as preMatch, so no table is built while links change.
        synchronized (protocolMap) {
            Node head = protocolMap.get(protocol);
            if (head != null) {
                Node n = head;
                while(true) {
                    // The new node goes before the first existing node it compares greater than,
                    // and otherwise is appended, so handlers that compare equal keep registration
                    // order. Example: for chain A, B with a handler not greater than A but greater
                    // than B, the result is A, H, B.
                    if (handler.compareTo(n.handler) > 0) { // 当前 > 比较的
                        if (n.pre == null) {
                            // Inserting before the head replaces the map entry, and head then
                            // names the new node, whose flag starts false.
                            protocolMap.put(protocol, (head = new Node(null, handler, n)));
                            n.pre = head;
                        } else {
                            n.pre = (n.pre.next = new Node(n.pre, handler, n));
                        }
                        break;
                    } else { if (n.next != null) { n = n.next;} else { (n.next = new Node(n, handler, null)).pre = n; break;} }
                }
                // Clearing the head's table and flag makes the next handle call rerun preMatch over
                // the changed chain.
                head.matchJump = null;
                head.preMatched = false;
            } else {
                // A first handler starts a one-node chain whose preMatched is false, so the first
                // handle call runs preMatch.
                protocolMap.put(protocol, (head = new Node(null, handler, null)));
            }
        }
        return this;
    }


    /**
     * 预匹配. 取链中超出1个{@link Node}的链表(或链表结构首Node)过滤器预先计算匹配情况
     * @param head 非单{@link Node}链表的链表头
     */
    protected void preMatch(final Node head) {
        // With chainPreMatch false no jumps are built and head.preMatched stays false. Every handle
        // call then re-reads this attribute and walks the chain node by node.
        if (!server.<Boolean>getAttr("chainPreMatch", Boolean.class, true)) return;
        synchronized (protocolMap) {
            // Rechecked under the lock, since several threads may have seen the flag false and
            // queued here.
            if (head.preMatched) return;
            Node last = null;
            for (Node n = head; n != null; n = n.next) {
                // The last node has no successor to jump to, so its table is dropped, and it
                // becomes the start of the backward pass.
                if (n.next == null) { last = n; n.matchJump = null; break;} // 取消最后一个的Node的 matchJump
                if (n.handler instanceof FilterHandler) {
                    // get(0) requires the filter to have at least one piece.
                    if ("/".equals(n.handler.pieces.get(0).piece)) continue; // 全匹配的过滤器跳过
                    {
                        // 含不确定路径项的过滤器跳过
                        int j = 0;
                        while (j < n.handler.pieces.size()) {
                            if (n.handler.pieces.get(j).isFuzzy()) break; else { j++; }
                        }
                        // j short of the size means a fuzzy piece was found, and such a filter
                        // gets no table.
                        if (j < n.handler.pieces.size()) continue;
                    }
                    n.matchJump = new IntMap<>();

                    // 如果和 前一个的Filter的路径一样的话 取消(不会走到上一个跳转的位置的)
                    if (n.pre != null && n.pre.handler instanceof FilterHandler && Objects.equals(n.handler.path, n.pre.handler.path)) {
                        n.pre.matchJump = null;
                    }

                    // 与其他 Handler 的匹配情况
                    int count = 0, jump = 1;
                    // On a match (code 0), jump to the first route in the run of routes after this
                    // filter whose pieces accept the filter's pieces, so that it may match a path
                    // under the prefix, skipping the routes in between. The
                    // scan stops at the first node that is not a route. If that route is the
                    // immediate next node (count 0 < jump 1), nothing is stored, since next is
                    // already the default.
                    Node nn = n.next;
                    while (nn != null) {
                        if (!(nn.handler instanceof RouteHandler)) break;
                        // 是否被 n 过滤: nn's pieces accept the filter's (exact) pieces level by level
                        int j = 0;
                        while (j < n.handler.pieces.size() && j < nn.handler.pieces.size() && nn.handler.pieces.get(j).match(n.handler.pieces.get(j).piece, null)) j++;
                        if (j == n.handler.pieces.size()) {
                            // Example: filter /api/user followed by routes /api/order and
                            // /api/user/list. The first fails at level 1 and count becomes 1; the
                            // second accepts both pieces, and since 1 >= 1, key 0 points to it.
                            if (count >= jump) n.matchJump.put(0, nn); // 获取其为过滤Handler的匹配信息
                            break;
                        }
                        nn = nn.next;
                        count++;
                    }
                } else if (n.handler instanceof RouteHandler) {
                    // Route tables hold key -1 and keys 1..k, where k is the number of leading
                    // exact pieces.
                    n.matchJump = new IntMap<>();
                    int count = 0, jump = 1;
                    Node nn = n.next;
                    while (nn != null) {
                        // Key -1 targets the first later node with fewer pieces than this route.
                        // Example: route /a/b/c followed by /a/b/x and /a/y reaches /a/y with
                        // count 1, so -1 points to /a/y.
                        if (n.handler.pieces.size() > nn.handler.pieces.size()) {
                            if (count >= jump) { n.matchJump.put(-1 , nn); }
                            break;
                        }
                        nn = nn.next;
                        count++;
                    }

                    // 处理非完全匹配的情况
                    piecesLoop: for (int i = 0; i < n.handler.pieces.size(); i++) {
                        // Key i+1 is built for each leading level of exact pieces. It points to
                        // the first later node whose pieces 0..i-1 accept this route's pieces and
                        // whose piece i is either exact and different, or fuzzy (it may accept the
                        // request's piece i). Building stops at the first fuzzy piece, or at a
                        // later node with fewer than i+1 pieces.
                        int ii = i + 1;

                        // 如果发现路径项全是正则匹配的话直接跳过
                        for (int j = 0; j < ii; j++) {
                            if (n.handler.pieces.get(j).isFuzzy()) { break piecesLoop; }
                        }

                        count = 0;
                        nn = n.next;
                        nodeLoop: while (nn != null) {
                            if (nn.handler.pieces.size() < ii) break piecesLoop; // 如果是确定的路径项时 走到这里时, 说明所有的都不可能匹配上了
                            // 检测是满足当前级路径
                            int j = 0;
                            while (j < i) {
                                if (nn.handler.pieces.get(j).match(n.handler.pieces.get(j).piece, null)) j++;
                                else { nn = nn.next; count++; continue nodeLoop; }
                            }
                            // Example: exact route /user/list followed by /user/view and
                            // /order/list. For i=0, /user/view accepts "user" and is passed, count
                            // 1, then /order/list differs at piece 0, giving key 1 -> /order/list.
                            // For i=1, /user/view differs at piece 1 with count 0, so nothing is
                            // stored.
                            if ((!nn.handler.pieces.get(i).isFuzzy() && !nn.handler.pieces.get(i).match(n.handler.pieces.get(i).piece, null)) ||
                                    nn.handler.pieces.get(i).isFuzzy()
                            ) {
                                if (count >= jump) n.matchJump.put(ii, nn); // 找到下面首个匹配项
                                break;
                            }
                            nn = nn.next;
                            count++;
                        }
                    }
                }
            }
            // Backward pass from the last node: an entry naming the same node as the predecessor's
            // entry for that code is removed, an emptied table becomes null, and a remaining one
            // is frozen. Only nodes whose predecessor also has a table are touched, so the head's
            // table is never pruned.
            for (Node n = last; n != null; n = n.pre) {
                if (n.matchJump != null && n.pre != null && n.pre.matchJump != null) {
                    // Scans every slot from min to max; get returns null for unset slots, and
                    // those are left alone.
                    for (int i = n.matchJump.min(), max = n.matchJump.max(); i <= max; i++) {
                        if (n.matchJump.get(i) != null && n.matchJump.get(i) == n.pre.matchJump.get(i)) {
                            n.matchJump.remove(i);
                        }
                    }
                    if (n.matchJump.isEmpty()) n.matchJump = null;
                    else n.matchJump.freeze();
                }
            }
            // A head with no jumps gets an empty frozen table. Empty lookups fall back to next, so
            // dispatch is unchanged. Only then is the head marked, so that no handle call reads
            // tables still being built.
            if (head.matchJump == null) { head.matchJump = new IntMap<Node>().freeze(); }
            head.preMatched = true;
        }
    }


    /**
     * The extra matcher is consulted only when the path match returns 0, and its code then
     * replaces that result. A null or empty path is rejected before anything is registered.
     */
    public Chain<T> route(String protocol, final String path, final Matchable<T> matcher, final Handler<T> handler) {
        if (path == null || path.isEmpty()) throw new IllegalArgumentException("Param path required");
        register(new RouteHandler<T>(protocol, path) {
            @Override
            public boolean handle(T ctx) throws Throwable { return handler.handle(ctx); }


            @Override
            public int match(T ctx) {
                int m = super.match(ctx);
                if (m == 0 && matcher != null) {
                    m = matcher.match(ctx);
                }
                return m;
            }
        });
        return this;
    }


    public Chain<T> route(String path, final Handler<T> handler) {
        // Registers for the null protocol, which is the empty chain key, with no extra matcher.
        return route(null, path, null, handler);
    }


    /**
     * This form always returns false after the consumer runs, so a matching route of this kind
     * ends the chain as handled.
     */
    public Chain<T> route(String protocol, String path, final Consumer<T> handler) {
        if (path == null || path.isEmpty()) throw new IllegalArgumentException("Param path required");
        register(new RouteHandler<T>(protocol, path) {
            @Override
            public boolean handle(T ctx) throws Throwable { handler.accept(ctx); return false; }
        });
        return this;
    }


    public Chain<T> route(String path, final Consumer<T> handler) {
        return route(null, path, handler);
    }


    /**
     * Same path check as the routes. order is stored on the FilterHandler and shown in trace logs.
     */
    public Chain<T> filter(String protocol, String prefix, int order, final Handler<T> handler) {
        if (prefix == null || prefix.isEmpty()) throw new IllegalArgumentException("Param prefix required");
        return register(new FilterHandler<T>(protocol, prefix, order) {
            @Override
            public boolean handle(T ctx) throws Throwable {
                return handler.handle(ctx);
            }
        });
    }


    /**
     * 解析对象中的注解
     * @param ctrls 控制对象
     * @return {@link Chain}
     */
    public Chain<T> resolve(Collection ctrls) {
        // A null collection registers nothing; each element goes through resolve(Object), which
        // skips null elements.
        if (ctrls == null) return this;
        for (Object ctrl : ctrls) resolve(ctrl);
        return this;
    }
    public Chain<T> resolve(Object... ctrls) {
        // A null varargs array registers nothing, and an empty one registers nothing either.
        if (ctrls == null) return this;
        return resolve(Arrays.asList(ctrls));
    }
    public Chain<T> resolve(Object ctrl) {
        if (ctrl == null) return this;
        // Walks the class and its superclasses, stopping at null or at the first class whose name
        // starts with "java.", so methods of Object and of other JDK base classes are never
        // scanned.
        for (Class c = ctrl.getClass(); c != null && !c.getName().startsWith("java."); c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) { // public 和 非public 都可以解析
                resolve(ctrl, m);
            }
        }
        return this;
    }


    /**
     * 解析对象中的注解
     * @param ctrl   控制对象
     * @param method {@link Method}
     */
    protected void resolve(Object ctrl, Method method) {
        // A method carrying both annotations gets both a filter and a route, with the filter
        // registered first.
        resolveFilter(ctrl, method);
        resolveRoute(ctrl, method);
    }


    /**
     * 解析过滤相关的注解
     * @param ctrl    控制对象
     * @param method  {@link Method}
     */
    protected void resolveFilter(Object ctrl, Method method) {
        Filter aFilter = method.getAnnotation(Filter.class);
        if (aFilter == null) return;
        Route aCtrl = ctrl.getClass().getAnnotation(Route.class);
        // Every class path is joined with every filter prefix, then runs of slashes collapse to
        // one. Example: class path "api" with prefix "/user" gives "/api//user" and then
        // "/api/user"; without a class annotation the base is "/", so prefix "user" gives "/user".
        Set<String> paths = Stream.of(aCtrl == null ? new String[] {"/"} : aCtrl.path()).flatMap(p -> Stream.of(aFilter.prefix()).map(pp -> ("/" + p + "/" + pp).replaceAll("[/]+", "/"))).collect(Collectors.toCollection(LinkedHashSet::new));
        Set<String> protocols = Stream.of(aFilter.protocol(), (aCtrl == null ? null : aCtrl.protocol())).filter(Objects::nonNull).flatMap(Arrays::stream).collect(Collectors.toSet());

        Parameter[] ps = method.getParameters();
        method.setAccessible(true);
        boolean boolType = boolean.class.isAssignableFrom(method.getReturnType()) || Boolean.class.isAssignableFrom(method.getReturnType());
        // With no protocol on either annotation, one registration is made with a null protocol,
        // which register maps to the empty key.
        for (String proto : (protocols.isEmpty() ? new HashSet<String>(Collections.singleton(null)) : protocols)) {
            for (String prefix : paths) {
                log.info("Filter: {}, {}#{}", logStr(proto, null, null, prefix), ctrl.getClass().getName(), method.getName());
                filter(proto, prefix, aFilter.order(), (ctx) -> {
                    try {
                        // Arguments are looked up by parameter name; Parameter.getName returns
                        // argN names unless the class was compiled with -parameters.
                        Object r = method.invoke(ctrl, Arrays.stream(ps).map(p -> ctx.param(p.getName(), p.getType())).toArray());
                        // A null result, or a return type other than boolean or Boolean, lets the
                        // chain continue; only a boolean false stops it.
                        if (r == null || !boolType) return true;
                        return (Boolean) r;
                    } catch (InvocationTargetException ex) {
                        // The target method's own exception is rethrown, so it reaches errHandle
                        // through handle(T).
                        throw ex.getCause();
                    }
                });
            }
        }
    }


    /**
     * 解析路由注解
     * @param ctrl    控制对象
     * @param method  {@link Method}
     */
    protected void resolveRoute(Object ctrl, Method method) {
        Route aRoute = method.getAnnotation(Route.class);
        if (aRoute == null) return;
        Route aCtrl = ctrl.getClass().getAnnotation(Route.class);
        Set<String> paths = Stream.of(aCtrl == null ? new String[] {"/"} : aCtrl.path()).flatMap(p -> Stream.of(aRoute.path()).map(pp -> ("/" + p + "/" + pp).replaceAll("[/]+", "/"))).collect(Collectors.toCollection(LinkedHashSet::new));
        // Method names are uppercased and null entries dropped, and the method and class sets are
        // merged; protocols are left in their case here and lowercased by register.
        Set<String> methods = Stream.of(aRoute.method(), (aCtrl == null ? null : aCtrl.method())).filter(Objects::nonNull).flatMap(Arrays::stream).filter(Objects::nonNull).map(String::toUpperCase).collect(Collectors.toSet());
        Set<String> protocols = Stream.of(aRoute.protocol(), (aCtrl == null ? null : aCtrl.protocol())).filter(Objects::nonNull).flatMap(Arrays::stream).collect(Collectors.toSet());
        Set<String> consumes = Stream.of(aRoute.consume(), (aCtrl == null ? null : aCtrl.consume())).filter(Objects::nonNull).flatMap(Arrays::stream).filter(Objects::nonNull).collect(Collectors.toSet());
        Set<String> produces = Stream.of(aRoute.produce(), (aCtrl == null ? null : aCtrl.produce())).filter(Objects::nonNull).flatMap(Arrays::stream).filter(Objects::nonNull).collect(Collectors.toSet());
        // Receives the computed sets before any handler is built; the default does nothing.
        resolveRoute_preProcess(ctrl, method, paths, protocols, methods, consumes, produces);
        Parameter[] ps = method.getParameters();
        method.setAccessible(true);
        // Only void methods skip rendering; any other return type renders its result, even a null
        // one.
        boolean isVoid = void.class.isAssignableFrom(method.getReturnType());
        for (String path : paths) {
            // Checked after the hook, so a path set it changed is still validated here.
            if (path == null || path.isEmpty()) {
                log.error(logStr(String.join(",", protocols), null, String.join(",", methods), null) + "@Route path item required. {}#{}", ctrl.getClass().getName(), method.getName());
                continue;
            }
            for (String protocol : (protocols.isEmpty() ? new HashSet<String>(Collections.singleton(null)) : protocols)) {
                register(routeHandler(protocol, path, methods, consumes, produces, (ctx) -> {
                    try {
                        Object result = method.invoke(ctrl, Arrays.stream(ps).map(p -> {
                            if (Optional.class.equals(p.getType())) {
                                // An Optional parameter is looked up with its declared type
                                // argument when there is one and untyped otherwise, and wrapping
                                // turns a missing value into an empty Optional.
                                Type[] ts = p.getParameterizedType() instanceof ParameterizedType ? ((ParameterizedType) p.getParameterizedType()).getActualTypeArguments() : new Type[0];
                                if (ts.length > 0) return Optional.ofNullable(ctx.param(p.getName(), (Class) ts[0]));
                                return Optional.ofNullable(ctx.param(p.getName()));
                            } else {
                                return ctx.param(p.getName(), p.getType());
                            }
                        }).toArray());
                        if (!isVoid) {
                            log.debug("{}, invoke Handler '{}#{}', result: {}", logStr(ctx.protocol(), ctx.id(), ctx.method(), ctx.path), ctrl.getClass().getName(), method.getName(), result);
                            ctx.render(result, null);
                        }
                    } catch (InvocationTargetException ex) {
                        throw ex.getCause();
                    }
                    // Continues the chain unless the method is exclusive and the class is either
                    // unannotated or exclusive too. Example: an exclusive method in a class
                    // annotated as not exclusive still continues.
                    return !aRoute.exclusive() || (aCtrl != null && !aCtrl.exclusive());
                }));
            }
        }
    }


    protected void resolveRoute_preProcess(Object ctrl, Method method, Set<String> paths, Set<String> protocols, Set<String> methods, Set<String> consumes, Set<String> produces) { }


    /**
     * Protected, so a subclass may override it to build a different RouteHandler from the method,
     * consume and produce sets.
     */
    protected RouteHandler<T> routeHandler(String protocol, String path, Set<String> method, Set<String> consume, Set<String> produce, final Handler<T> handler) {
        return new RouteHandler<T>(protocol, path, method, consume, produce) {
            @Override
            public boolean handle(T ctx) throws Throwable { return handler.handle(ctx); }
        };
    }


    /**
     * Each present part is wrapped in parentheses, and the path follows a space. Example: server
     * "srv", protocol "http", no id, method "GET", path "/a" gives "(srv)(http)(GET) /a"; a path
     * alone gives "/a".
     */
    public String logStr(String protocol, String id, String method, String path) {
        StringBuilder sb = new StringBuilder();
        boolean hasName = (server.getName() != null && !server.getName().isEmpty()),
            hasProtocol = (protocol != null && !protocol.isEmpty()),
            hasId = (id != null && !id.isEmpty()),
            hasMethod = (method != null && !method.isEmpty()),
            hasPath = (path != null && !path.isEmpty());
        if (hasName) sb.append("(").append(server.getName()).append(")");
        if (hasProtocol) sb.append("(").append(protocol).append(")");
        if (hasId) sb.append("(").append(id).append(")");
        if (hasMethod && hasPath) {
            sb.append("(").append(method).append(") ").append(path);
        } else if(hasMethod) {
            sb.append("(").append(method).append(")");
        } else if (hasPath) {
            sb.append(sb.length() > 0 ? " ":"").append(path);
        }
        return sb.toString();
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Node> e : protocolMap.entrySet()) {
            // The empty key, used for handlers with no protocol, is printed as a quoted empty
            // string.
            sb.append("\n\t").append(e.getKey().isEmpty() ? "\"\"" : ("\"" +e.getKey() + "\"")).append(": {\n\t\t");
            for (Node n = e.getValue(); n != null; n = n.next) {
                if (n != e.getValue()) sb.append("\n\t\t");
                // && binds tighter than ||, so a blank line goes before a route that follows a
                // filter and before any node with fewer pieces than its predecessor.
                if (n.pre != null && ((n.pre.handler instanceof FilterHandler) && (n.handler instanceof RouteHandler) || n.handler.pieces.size() < n.pre.handler.pieces.size())) sb.append("\n\t\t");
                sb.append(n).append(n.matchJump == null ? "" : n.matchJump).append(", ");
            }
            sb.append("\n\t}");
        }
        sb.append("\n}");
        return sb.toString();
    }
}
