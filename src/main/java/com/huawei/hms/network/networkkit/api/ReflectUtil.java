package com.huawei.hms.network.networkkit.api;

import java.lang.reflect.InvocationTargetException;

/**
 * Calls a static method by name, for framework classes the SDK does not expose.
 */
public class ReflectUtil {
    public static Object invokeStatic(String className, String methodName, Class<?>[] types, Object[] args)
            throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return Class.forName(className).getMethod(methodName, types).invoke(null, args);
    }
}
