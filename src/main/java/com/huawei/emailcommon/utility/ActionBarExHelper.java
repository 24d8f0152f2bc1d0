/*
 * Looks up the platform ActionBarEx and ActionModeEx classes by reflection once, when this class
 * is first initialized. A missing class is logged as an error instead of failing initialization,
 * leaving sClassActionBarEx null. Method lookups go through HwUtils.getMethod.
 */
package com.huawei.emailcommon.utility;

import android.app.ActionBar;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.android.baseutils.LogUtils;

import java.lang.reflect.Method;

public class ActionBarExHelper {
    private static final String LOG_TAG = "ActionBarExHelper";

    /**
     * Set only by the static initializer; stays null when the class is absent from the platform.
     */
    private static Class<?> sClassActionBarEx;

    static {
        try {
            sClassActionBarEx = Class.forName("com.huawei.android.app.ActionBarEx");
        } catch (ClassNotFoundException e) {
            LogUtils.error(LOG_TAG, "Get ActionBarEx class notfound->", e.toString());
        }

        getMethod(sClassActionBarEx, "setEndIcon", ActionBar.class, boolean.class, Drawable.class,
                View.OnClickListener.class);

        getMethod(sClassActionBarEx, "setActionBarDraggable", ActionBar.class, boolean.class);
        getMethod(sClassActionBarEx, "resetDragAnimation", ActionBar.class);

        try {
            Class.forName("com.huawei.android.view.ActionModeEx");
        } catch (ClassNotFoundException e) {
            LogUtils.error(LOG_TAG, "Get ActionModeEx class notfound->", e.toString());
        }
    }

    /**
     * Forwards to HwUtils.getMethod and returns its result unchanged.
     */
    private static Method getMethod(Class<?> classType, String methodName, Class<?>... parameterTypes) {
        return HwUtils.getMethod(classType, methodName, parameterTypes);
    }

}
