package cn.solrilin.xchain;

import java.lang.invoke.MethodType;
import java.util.HashMap;
import java.util.Map;

/**
 * 请求上下文. The server subclasses it for each request.
 */
public abstract class Context {
    /**
     * 请求路径
     */
    public String path;
    /**
     * What the fuzzy path pieces of the matched handler captured, by name
     */
    public final Map<String, String> pathToken = new HashMap<>();
    /**
     * The request's other parameters, such as query values
     */
    public final Map<String, Object> paramProvider = new HashMap<>();


    public abstract String protocol();


    public abstract String id();


    /**
     * @return 请求方法, such as GET
     */
    public abstract String method();


    public abstract String contentType();


    public abstract String accept();


    /**
     * Writes the result out.
     * @param contentType null: the server's choice
     */
    public abstract void render(Object result, String contentType);


    /**
     * @return the path token under name, else the provided parameter
     */
    public Object param(String name) {
        Object v = pathToken.get(name);
        return v != null ? v : paramProvider.get(name);
    }


    /**
     * @return this context when type is a Context type it is an instance of; null when name has
     * no value; else the value converted to type: String, primitives and their wrappers, enums and
     * other types with a static valueOf(String)
     */
    @SuppressWarnings("unchecked")
    public <V> V param(String name, Class<V> type) {
        if (Context.class.isAssignableFrom(type) && type.isInstance(this)) return (V) this;
        Object v = param(name);
        if (v == null || type.isInstance(v)) return (V) v;
        String s = v.toString();
        if (type == String.class) return (V) s;
        Class<?> w = MethodType.methodType(type).wrap().returnType();
        if (w == Character.class && s.length() == 1) return (V) Character.valueOf(s.charAt(0));
        try {
            return (V) w.getMethod("valueOf", String.class).invoke(null, s);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalArgumentException("param '" + name + "' is no " + type.getName() + ": " + s, ex);
        }
    }
}
