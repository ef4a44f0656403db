package cn.solrilin.xchain;

/**
 * 处理器
 */
@FunctionalInterface
public interface Handler<T extends Context> {
    /**
     * @param ctx {@link T}
     * @return true: 后面的Handler可以继续执行
     */
    boolean handle(T ctx) throws Throwable;
}
