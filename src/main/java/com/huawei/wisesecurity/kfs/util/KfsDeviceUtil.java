/*
 * Reads integer Android system properties by calling SystemProperties.getInt through reflection,
 * so the caller's default is returned when that class or method cannot be reached or called.
 */
package com.huawei.wisesecurity.kfs.util;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 获取设备相关信息的工具类
 *
 */
public class KfsDeviceUtil {
    static {
        // Runs a single property read when the class loads; the result is discarded.
        getSystemPropertiesInt("ro.build.magic_api_level", 0);
    }

    /**
     * 反射获取设备属性
     *
     * @param key 属性Key
     * @param def   默认值
     *
     * @return 获取对应属性Key对应的Value
     *
     */
    public static int getSystemPropertiesInt(String key, int def) {
        int systemPropertiesInt;
        try {
            Class<?> cls = Class.forName("android.os.SystemProperties");
            // The lookup uses the (String, int) signature so that the caller's default is passed
            // along with the key.
            Method declaredMethod = cls.getDeclaredMethod("getInt", new Class[]{String.class, Integer.TYPE});
            Object invoke = declaredMethod.invoke(cls, new Object[]{key, Integer.valueOf(def)});
            int parseInt = 0;
            // A null result yields 0, not def.
            if (invoke != null) {
                parseInt = ((Integer) invoke).intValue();
            }
            systemPropertiesInt = parseInt;
        } catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | ClassCastException | ClassNotFoundException unused) {
            Log.e("KfsDeviceUtil", "An exception occurred while reading SystemProperties: " + key);
            systemPropertiesInt = def;
        }
        return systemPropertiesInt;
    }
}
