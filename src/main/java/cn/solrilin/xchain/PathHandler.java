package cn.solrilin.xchain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A {@link Handler} bound to a protocol and a path. {@link #compareTo} orders a chain, higher
 * first.
 */
public abstract class PathHandler<T extends Context> implements Handler<T>, Comparable<PathHandler<T>> {
    /**
     * null: the "" chain
     */
    protected final String protocol;
    protected final String path;
    protected final List<Piece> pieces;


    protected PathHandler(String protocol, String path) {
        this.protocol = protocol;
        this.path = path;
        List<Piece> ps = new ArrayList<>();
        for (String p : split(path)) ps.add(new Piece(p));
        this.pieces = Collections.unmodifiableList(ps);
    }


    /**
     * Splits on "/", dropping empty parts; "/" alone is the one piece "/".
     */
    static List<String> split(String path) {
        List<String> ps = new ArrayList<>();
        for (String p : path.split("/")) { if (!p.isEmpty()) ps.add(p); }
        if (ps.isEmpty()) ps.add("/");
        return ps;
    }


    /**
     * @param pieces the pieces of a path
     * @param tokens takes what fuzzy pieces capture; may be null
     * @return 0: matches; other: the handler type's miss code
     */
    public abstract int pathMatch(List<String> pieces, Map<String, String> tokens);


    /**
     * The pathMatch of ctx.path; only a match puts its tokens into ctx.pathToken.
     */
    public int match(T ctx) {
        Map<String, String> tokens = new HashMap<>();
        int m = pathMatch(split(ctx.path), tokens);
        if (m == 0) ctx.pathToken.putAll(tokens);
        return m;
    }


    /**
     * @return i + 1 for the first of this handler's pieces i that does not accept pieces[i], else 0
     */
    protected int matchPieces(List<String> pieces, Map<String, String> tokens) {
        for (int i = 0; i < this.pieces.size(); i++) {
            if (!this.pieces.get(i).match(pieces.get(i), tokens)) return i + 1;
        }
        return 0;
    }


    @Override
    public String toString() {
        return path;
    }


    /**
     * 路径项. "{name}" accepts any one piece and "{name:regex}" one that the regex matches whole;
     * both are fuzzy and capture the piece under name. Any other piece accepts only itself.
     */
    public static class Piece {
        public final String piece;
        /**
         * null: exact
         */
        protected final String name;
        /**
         * null: any piece
         */
        protected final Pattern regex;


        protected Piece(String piece) {
            this.piece = piece;
            boolean fuzzy = piece.startsWith("{") && piece.endsWith("}");
            String inner = fuzzy ? piece.substring(1, piece.length() - 1) : "";
            int colon = inner.indexOf(':');
            this.name = !fuzzy ? null : colon < 0 ? inner : inner.substring(0, colon);
            this.regex = colon < 0 ? null : Pattern.compile(inner.substring(colon + 1));
        }


        public boolean isFuzzy() {
            return name != null;
        }


        /**
         * @param tokens takes the captured piece when fuzzy; may be null
         */
        public boolean match(String s, Map<String, String> tokens) {
            if (!isFuzzy()) return piece.equals(s);
            if (regex != null && !regex.matcher(s).matches()) return false;
            if (tokens != null) tokens.put(name, s);
            return true;
        }
    }
}
