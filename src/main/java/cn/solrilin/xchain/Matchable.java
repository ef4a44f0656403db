package cn.solrilin.xchain;

/**
 * 匹配器
 */
@FunctionalInterface
public interface Matchable<T extends Context> {
    /**
     * @param ctx {@link T}
     * @return 0: 匹配; 其它: 不匹配
     */
    int match(T ctx);
}
