package cn.solrilin.xchain;

import java.util.List;
import java.util.Map;

/**
 * 过滤器. Matches (code 0) a path that begins with its pieces; "/" matches every path.
 */
public abstract class FilterHandler<T extends Context> extends PathHandler<T> {
    /**
     * Lower runs first
     */
    protected final int order;


    protected FilterHandler(String protocol, String prefix, int order) {
        super(protocol, prefix);
        this.order = order;
    }


    /**
     * @return 0 when pieces begin with this prefix; -1 when there are fewer; else as matchPieces
     */
    @Override
    public int pathMatch(List<String> pieces, Map<String, String> tokens) {
        if ("/".equals(this.pieces.get(0).piece)) return 0;
        return pieces.size() < this.pieces.size() ? -1 : matchPieces(pieces, tokens);
    }


    /**
     * Every filter before every route; filters by ascending order.
     */
    @Override
    public int compareTo(PathHandler<T> o) {
        return o instanceof FilterHandler ? Integer.compare(((FilterHandler<T>) o).order, order) : 1;
    }


    @Override
    public String toString() {
        return path + "(" + order + ")";
    }
}
