// Stands in for the vendor's app-store base library: reflection helpers.
package com.huawei.appgallery.base.reflect;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ReflectionHelper {
    private ReflectionHelper() {
    }

    public static Class<?> loadClass(String name) throws ClassNotFoundException {
        return Class.forName(name);
    }

    public static Field loadField(Class<?> clazz, String name) throws NoSuchFieldException {
        Field field = clazz.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    public static Object getFieldValue(Field field, Object target) throws IllegalAccessException {
        return field.get(target);
    }

    public static Method loadMethod(Class<?> clazz, String name, Class<?>... parameterTypes)
            throws NoSuchMethodException {
        Method method = clazz.getDeclaredMethod(name, parameterTypes);
        method.setAccessible(true);
        return method;
    }

    public static Object invokeMethod(Method method, Object target, Object... args)
            throws IllegalAccessException, InvocationTargetException {
        return method.invoke(target, args);
    }
}
