package cn.solrilin.xchain;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 路由. Match codes, on which {@link Chain}'s jump tables key: 0 matches; -1 the piece count
 * differs; i + 1 piece i is the first that does not accept; pieces.size() + 1 the path matches
 * but the method, content type (consumes) or accept (produces) does not.
 */
public abstract class RouteHandler<T extends Context> extends PathHandler<T> {
    /**
     * Each empty set accepts anything
     */
    protected final Set<String> methods, consumes, produces;


    protected RouteHandler(String protocol, String path) {
        this(protocol, path, Collections.emptySet(), Collections.emptySet(), Collections.emptySet());
    }


    protected RouteHandler(String protocol, String path, Set<String> methods, Set<String> consumes, Set<String> produces) {
        super(protocol, path);
        this.methods = methods;
        this.consumes = consumes;
        this.produces = produces;
    }


    @Override
    public int pathMatch(List<String> pieces, Map<String, String> tokens) {
        return pieces.size() != this.pieces.size() ? -1 : matchPieces(pieces, tokens);
    }


    @Override
    public int match(T ctx) {
        if (accepts(methods, ctx.method()) && accepts(consumes, ctx.contentType()) && accepts(produces, ctx.accept())) return super.match(ctx);
        int m = pathMatch(split(ctx.path), null);
        return m == 0 ? pieces.size() + 1 : m;
    }


    /**
     * @return true when set is empty, or one of value's comma-separated items, parameters after ";"
     * dropped, is in it (case-insensitive) or is a wildcard
     */
    static boolean accepts(Set<String> set, String value) {
        if (set.isEmpty()) return true;
        if (value == null) return false;
        for (String v : value.split(",")) {
            String item = v.split(";")[0].trim();
            if ("*/*".equals(item) || set.stream().anyMatch(item::equalsIgnoreCase)) return true;
        }
        return false;
    }


    /**
     * More pieces first, then piece by piece an exact piece before a fuzzy one, exact pieces by
     * their text; else 0. Every filter comes first.
     */
    @Override
    public int compareTo(PathHandler<T> o) {
        if (!(o instanceof RouteHandler)) return -1;
        if (pieces.size() != o.pieces.size()) return Integer.compare(pieces.size(), o.pieces.size());
        for (int i = 0; i < pieces.size(); i++) {
            Piece a = pieces.get(i), b = o.pieces.get(i);
            if (a.isFuzzy() != b.isFuzzy()) return a.isFuzzy() ? -1 : 1;
            if (!a.isFuzzy() && !a.piece.equals(b.piece)) return b.piece.compareTo(a.piece);
        }
        return 0;
    }


    @Override
    public String toString() {
        return methods.isEmpty() ? path : String.join(",", methods) + " " + path;
    }
}
