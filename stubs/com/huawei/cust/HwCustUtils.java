// Stands in for the device vendor's customisation framework HwCustUtils: creates the app's own
// customisation class for a base class (the ...Impl class beside it, else the base itself).
package com.huawei.cust;

import android.util.Log;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;

public class HwCustUtils {
    private static final String TAG = "HwCustUtils";

    /** An instance of cls's Impl class (else of cls) built with args, or null when neither can be built. */
    public static Object createObj(Class<?> cls, Object... args) {
        Object obj = newInstance(cls.getName() + "Impl", args);
        return obj != null ? obj : newInstance(cls.getName(), args);
    }

    static Object newInstance(String className, Object... args) {
        Class<?> clazz;
        try {
            clazz = Class.forName(className);
        } catch (ClassNotFoundException e) {
            return null;
        }
        for (Constructor<?> c : clazz.getDeclaredConstructors()) {
            if (fits(c.getParameterTypes(), args)) {
                try {
                    c.setAccessible(true);
                    return c.newInstance(args);
                } catch (ReflectiveOperationException | RuntimeException e) {
                    Log.w(TAG, "createObj " + className + " failed: " + e);
                    return null;
                }
            }
        }
        Log.w(TAG, "createObj " + className + ": no constructor for the arguments");
        return null;
    }

    private static boolean fits(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (args[i] == null ? types[i].isPrimitive() : !box(types[i]).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> type) {
        return type.isPrimitive() ? Array.get(Array.newInstance(type, 1), 0).getClass() : type;
    }
}
