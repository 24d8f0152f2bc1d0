/*
 * Resolves, once at class load, reflective handles to several peek and confirm-panel methods on
 * android.app.Activity and records in one static flag whether all of them were found. The static
 * block loads the class, then looks up each method through getMethod, which clears the shared flag
 * on any failed lookup.
 */
package com.huawei.emailcommon.utility;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.android.baseutils.LogUtils;

import java.lang.reflect.Method;

public class ActivityHelper {

    /**
     * Ends true only if the class loaded and all seven lookups returned non-null; a single missing
     * method leaves it false.
     */
    private static boolean IS_PRESS_SUPPORT = false;

    // Activity
    private static Class<?> sClassActivity;

    private static final Method sMethodShrinkContent;

    private static final Method sMethodAddPeekAction;

    private static final Method sMethodResetPeekArea;

    private static final Method sMethodOnExit;

    private static final Method sMethodShowConfirmPanel;

    private static final Method sMethodHideConfirmPanel;

    private static final Method sMethodSetIsPeeking;

    static {
        try {
            sClassActivity = Class.forName("android.app.Activity");
            // Set before the lookups run, so a later failed lookup in getMethod can still turn it
            // off.
            IS_PRESS_SUPPORT = true;
        } catch (ClassNotFoundException e) {
            LogUtils.error("ActivityHelper", "load class android.app.Activity failed");
        }
        sMethodShrinkContent = getMethod(sClassActivity, "shrinkContent");
        sMethodResetPeekArea = getMethod(sClassActivity, "resetPeekArea");
        sMethodOnExit = getMethod(sClassActivity, "onExit");
        sMethodAddPeekAction = getMethod(sClassActivity, "addPeekAction", String.class, Drawable.class, View.OnClickListener.class);
        sMethodShowConfirmPanel = getMethod(sClassActivity, "showConfirmPanel");
        sMethodHideConfirmPanel = getMethod(sClassActivity, "hideConfirmPanel");
        sMethodSetIsPeeking = getMethod(sClassActivity, "setIsPeeking", boolean.class);
    }

    /**
     * <p>
     * Description: get specific method in the particular class
     * </p>
     *
     * @param mClass method owner class
     * @param name method name
     * @param type parameter list
     * @return method object
     */
    private static Method getMethod(Class<?> mClass, String name, Class<?>... type) {

        Method m = HwUtils.getMethod(mClass, name, type);
        // A missing method disables the feature as a whole, not just this one method.
        if (m == null) {
            IS_PRESS_SUPPORT = false;
            LogUtils.debug("ActivityHelper", "getMethod method name :" + name);
        }
        return m;
    }

}
