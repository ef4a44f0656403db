package cn.solrilin.xchain;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 路由. On a class it gives the path prefix and the defaults merged into its methods' routes.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface Route {
    String[] path() default "/";

    /**
     * Request methods; none: any
     */
    String[] method() default {};

    String[] protocol() default {};

    /**
     * Accepted content types; none: any
     */
    String[] consume() default {};

    /**
     * Produced content types, matched against accept; none: any
     */
    String[] produce() default {};

    /**
     * false: later matching routes run too
     */
    boolean exclusive() default true;
}
