/*
 * Exposes ReflectUtil.invokeStatic under a longer method name.
 */
package com.huawei.hms.network.networkkit.api;

import java.lang.reflect.InvocationTargetException;

public class ReflectionUtils extends ReflectUtil {
    public static Object invokeStaticMethod(String className, String methodName, Class<?>[] types, Object[] args)
            throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // Any reflective failure reaches the caller as one of the declared checked exceptions.
        return invokeStatic(className, methodName, types, args);
    }
}
