package cn.solrilin.xchain;

/**
 * The server that owns a {@link Chain}. The library's caller implements it and hands it in.
 */
public interface IMvc<T extends Context> {
    String getName();


    /**
     * @return the server's setting under key, or defaultValue when it has none
     */
    <V> V getAttr(String key, Class<V> type, V defaultValue);


    /**
     * Takes any Throwable that handling ctx raised.
     */
    void errHandle(T ctx, Throwable ex);


    /**
     * Takes {@link Counter}'s figures: the count of handled routes in the time bucket so far.
     */
    void countByPattern(String time, long count);
}
