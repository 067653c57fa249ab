package com.priverix.macman.sdk.impl.util;

import java.lang.reflect.Method;

public class ReflectionUtils {

    /**
     * getMethod finds only public methods, inherited ones included. A lookup failure becomes an
     * unchecked exception. The method is made accessible, because the handler is often an
     * anonymous class, which code in another package can't otherwise invoke.
     */
    public static Method getSuccessHandler(Class<?> clazz, Class<?> paramType) {
        try {
            Method method = paramType == null ? clazz.getMethod("onSuccess") : clazz.getMethod("onSuccess", paramType);
            method.setAccessible(true);
            return method;
        } catch (Exception e) {
            throw new RuntimeException("No onSuccess method found: " + e.getMessage());
        }
    }

    /**
     * Matches only onSuccess(Object), not an overload with a narrower parameter type.
     */
    public static Method getSuccessHandler1Param(Object callback) {
        return getSuccessHandler(callback.getClass(), Object.class);
    }

    public static Method getSuccessHandlerNoParams(Object callback) {
        return getSuccessHandler(callback.getClass(), null);
    }

}
