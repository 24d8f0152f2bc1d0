// Stands in for the vendor's app framework (HAF) reflection helpers.
package com.huawei.haf.common.utils;

import java.lang.reflect.InvocationTargetException;

public final class ReflectionUtils {
    private ReflectionUtils() {
    }

    public static Class findClass(String name) throws ClassNotFoundException {
        return Class.forName(name);
    }

    public static Object invokeStaticMethod(Class clazz, String methodName)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return clazz.getMethod(methodName).invoke(null);
    }
}
