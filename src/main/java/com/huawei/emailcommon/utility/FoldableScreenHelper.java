/*
 * Detects a foldable display by calling methods on a vendor fold-screen manager class loaded by
 * name through reflection. The class load and the foldable check run once, in the static
 * initializer, and the result is cached. If the class or its methods are missing, the fields keep
 * their defaults, so isFoldableScreen returns false and getDisplayMode returns 0.
 */
package com.huawei.emailcommon.utility;

import com.android.baseutils.LogUtils;

import java.lang.reflect.Method;

public class FoldableScreenHelper {

    private static Class<?> sClassFoldScreenManagerEx = null;

    private static Method sMethodIsFoldable = null;

    private static Method sMethodGetDisplayMode = null;

    private static boolean sIsFoldableScreen = false;

    static {
        try {
            sClassFoldScreenManagerEx = Class.forName(
                 "com.huawei.android.fsm.HwFoldScreenManagerEx");
            sMethodIsFoldable = sClassFoldScreenManagerEx
                    .getMethod("isFoldable");
            sMethodGetDisplayMode = sClassFoldScreenManagerEx
                    .getMethod("getDisplayMode");
            Object result = HwUtils.invoke(sMethodIsFoldable,
                    sClassFoldScreenManagerEx, (Object[]) null);
            // A null result counts as not foldable.
            sIsFoldableScreen = result != null && (Boolean) result;
        } catch (ClassNotFoundException e) {
            LogUtils.error("FoldableScreenHelper",
                    "Get HwFoldScreenManagerEx class failed ClassNotFoundException "
                            + e.toString());
        } catch (NoSuchMethodException e) {
            LogUtils.error("FoldableScreenHelper",
                    "ClassNotFoundException " + e.toString());
        } catch (SecurityException e) {
            LogUtils.error("FoldableScreenHelper",
                    "SecurityException " + e.toString());
        }
    }

    public static boolean isFoldableScreen() {
        return sIsFoldableScreen;
    }

    public static int getDisplayMode() {
        // Returns 0 when the reflective lookup failed during class loading.
        if (sMethodGetDisplayMode == null || sClassFoldScreenManagerEx == null) {
            return 0;
        }

        int result = 0;
        Object view = HwUtils.invoke(sMethodGetDisplayMode,
                sClassFoldScreenManagerEx, (Object[]) null);
        // Any result that is not an Integer, null included, leaves the mode at 0.
        if (view instanceof Integer) {
            result = ((Integer) view).intValue();
        }
        return result;
    }
}
