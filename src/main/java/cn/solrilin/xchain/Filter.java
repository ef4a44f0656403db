package cn.solrilin.xchain;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 过滤器. A method returning false stops the chain.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Filter {
    /**
     * Path prefixes, joined to the class {@link Route} path
     */
    String[] prefix() default "/";

    String[] protocol() default {};

    /**
     * Lower runs first
     */
    int order() default 0;
}
