/*
 * Window helpers that mostly work through reflection. setSecureWindow calls addPrivateFlags
 * through invokeMethod. invokeMethod uses findMethod to walk the class hierarchy, runs the call
 * under AccessController.doPrivileged, and returns null on failure. setFullScreenCutout and
 * hasNotchInScreen load classes by name and carry on quietly when those are absent.
 * isMultiWindowMode and dpToPx are plain API helpers.
 */
package com.huawei.hms.network.networkkit.api;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;

public class WindowUtil {
    public static void setSecureWindow(Activity activity) {
        // A null or finishing activity is skipped; the flag is passed as an int to
        // addPrivateFlags.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        Window window = activity.getWindow();
        invokeMethod(window, "addPrivateFlags", new Object[]{0x00080000}, new Class[]{int.class});
    }

    public static Object invokeMethod(final Object object, final String methodName,
                                      final Object[] args, final Class[] paramTypes) {
        // Returns the invoked method's result. It returns null when the object is null, no method
        // matches, or the call throws, and setAccessible lets it reach non-public methods.
        if (object == null) {
            return null;
        }
        try {
            return AccessController.doPrivileged(new PrivilegedAction<Object>() {
                @Override
                public Object run() {
                    Method method = findMethod(object, methodName, args, paramTypes);
                    if (method != null) {
                        method.setAccessible(true);
                        try {
                            return method.invoke(object, args);
                        } catch (IllegalAccessException e1) {
                            NetworkLogger.logInfo("UIUtils", e1.getClass().getSimpleName(), true);
                        } catch (IllegalArgumentException e1) {
                            NetworkLogger.logInfo("UIUtils",e1.getClass().getSimpleName(), true);
                        } catch (InvocationTargetException e1) {
                            NetworkLogger.logInfo("UIUtils", e1.getClass().getSimpleName(), true);
                        }
                    }

                    return null;
                }
            });
        } catch (Exception e1) {
            NetworkLogger.logError("UIUtils", "Exception: " + e1.getClass().getSimpleName(), true);
        }
        return null;
    }

    public static void setFullScreenCutout(Window window) {
        if (window == null) {
            return;
        }

        NetworkLogger.logInfo("UIUtils", "setFullScreenWindowLayoutInDisplayCutout", true);
        WindowManager.LayoutParams params = window.getAttributes();
        try {
            // Wraps the window's current attributes in LayoutParamsEx and adds flag 65536; any
            // reflection failure is only logged.
            Class hwNotchSizeUtil = Class.forName("com.huawei.android.view.LayoutParamsEx");
            Constructor con = hwNotchSizeUtil.getConstructor(WindowManager.LayoutParams.class);
            Object layoutParamsExObj = con.newInstance(params);
            Method method = hwNotchSizeUtil.getMethod("addHwFlags", int.class);
            method.invoke(layoutParamsExObj, 65536);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e) {
            NetworkLogger.logError("UIUtils", "hw add notch screen flag api error", true);
        } catch (Exception e) {
            NetworkLogger.logError("UIUtils", "other Exception" + e.getMessage(), true);
        }

        // From API 28 the standard short-edges cutout mode is also applied, and the layout extends
        // under the system bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(lp);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }


    /**
     * Searches declared methods by exact parameter types from the object's class upward, so both
     * private and inherited methods are found. Reaching Object ends the search with null, since
     * method is only assigned on success.
     */
    private static Method findMethod(Object object, String methodName, Object[] args, Class[] paramTypes) {
        Class clazz = object.getClass();

        Method method = null;
        do {
            if (clazz == Object.class) {
                return method;
            }

            try {
                method = clazz.getDeclaredMethod(methodName, paramTypes);
                return method;
            } catch (NoSuchMethodException e) {
                NetworkLogger.logInfo("UIUtils",e.getClass().getSimpleName(), true);
            } catch (SecurityException e) {
                NetworkLogger.logInfo("UIUtils",e.getClass().getSimpleName(), true);
            }

            clazz = clazz.getSuperclass();
        } while (true);
    }

    public static boolean hasNotchInScreen(Context context) {
        boolean ret = false;
        NetworkLogger.logError("UIUtils", " hasNotchInScreen ", true);
        try {
            ClassLoader classLoader = context.getClassLoader();
            Class hwNotchSizeUtil = classLoader.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method method = hwNotchSizeUtil.getMethod("hasNotchInScreen");
            // Invoked as a static method, so the receiver argument is ignored; any failure leaves
            // the result false.
            ret = (boolean) method.invoke(hwNotchSizeUtil);
        } catch (ClassNotFoundException e) {
            NetworkLogger.logError("UIUtils", "hasNotchInScreen ClassNotFoundException", true);
        } catch (NoSuchMethodException e) {
            NetworkLogger.logError("UIUtils", "hasNotchInScreen NoSuchMethodException", true);
        } catch (Exception e) {
            NetworkLogger.logError("UIUtils", "hasNotchInScreen Exception" + e.getMessage(), true);
        } finally {
            NetworkLogger.logError("UIUtils", "finally", true);
        }
        return ret;
    }

    /**
     * 获取当前Activity是否处于分屏模式
     *
     * @return boolean 返回true为分屏模式，否则为全屏模式
     */
    public static boolean isMultiWindowMode(Activity activity) {
        NetworkLogger.logInfo("UIUtils", " enter isMultiWindowMode. ", true);
        // Multi-window mode only exists from API 24, so older versions report false.
        if (Build.VERSION.SDK_INT >= 24) {
            return activity.isInMultiWindowMode();
        } else {
            return false;
        }
    }

    public static int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds positive values to nearest: 10 dp at density 2.75 is 27.5 + 0.5, which
        // gives 28 px.
        return (int) (dp * density + 0.5f);
    }
}
