/*
 * Answers window-mode questions for an activity and can launch an activity in a floating window,
 * reaching the vendor ActivityManagerEx mostly through reflection so that a missing class or
 * member ends in a logged warning and a false, empty or zero result. Several checks first read the
 * ro.config.hw_multiwindow_optimization property through isHwMultiwindowSupported and only then
 * query the vendor API. The mode checks compare the integer from getActivityWindowMode with mode
 * constants read from ActivityManagerEx fields. The launch path looks up startActivityOneStep and
 * the freeform constant, and falls back to an ordinary start when either is absent or the call
 * fails.
 */
package com.android.mail.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.baseutils.LogUtils;
import com.huawei.android.app.ActivityManagerEx;
import com.huawei.android.os.SystemPropertiesEx;
import com.huawei.android.util.NoExtAPIException;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.emailcommon.utility.SafeBundle;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Optional;

/**
 * Huawei Multi-Window helper
 * @see #isInFreeFormMode(Activity)
 */
public class HwMultiWindowHelper {
    private static final String TAG = "HwMultiWindowHelper";

    /**
     * Returns true only when the property is set and the activity's current mode equals the
     * freeform constant; both values must be Integers, so a null or non-integer result from either
     * reflective read ends in false.
     */
    public static boolean isInFreeFormMode(Activity activity) {
        if (activity == null) {
            LogUtils.warn(TAG, "isInFreeFormMode : activity is null, return false");
            return false;
        }
        if (!isHwMultiwindowSupported()) {
            return false;
        }
        try {
            Class cls = Class.forName("com.huawei.android.app.ActivityManagerEx");
            // A new ActivityManagerEx instance is built on every call to serve as the receiver for
            // the reflective method and field reads; nothing is cached between calls.
            Object instance = cls.newInstance();
            Method getActivityWindowModeMethod = HwUtils.getMethod(cls,
                    "getActivityWindowMode", new Class[] { Activity.class });
            Object ret = HwUtils.invoke(getActivityWindowModeMethod, instance, new Object[] { activity });

            Object freeformObj = HwUtils.getField(instance, cls, "HW_MULTI_WINDOWING_MODE_FREEFORM");
            if ((freeformObj instanceof Integer) && (ret instanceof Integer)) {
                // equals on the boxed Integers compares numeric values, so two separately boxed
                // equal modes still match.
                return ret.equals(freeformObj);
            }
        } catch (ClassNotFoundException e) {
            LogUtils.warn(TAG, "ActivityManagerEx not found.");
        } catch (IllegalAccessException e) {
            LogUtils.warn(TAG, "isMultiWindow has IllegalAccessException");
        } catch (InstantiationException e) {
            LogUtils.warn(TAG, "isMultiWindow has InstantiationException");
        }
        return false;
    }

    /**
     * Reads the system property on every call and defaults to false when it is absent, so devices
     * without the flag take the native or plain paths.
     */
    public static boolean isHwMultiwindowSupported() {
        return SystemPropertiesEx.getBoolean("ro.config.hw_multiwindow_optimization", false);
    }

    /**
     * Looks up startActivityOneStep(Context, Intent, int) and wraps the result in an Optional, so
     * callers test presence instead of null. Context and intent are only null-checked here and
     * play no part in the lookup; any exception, not just a missing class, is logged by class name
     * and yields empty.
     */
    private static Optional<Method> getMethodStartActivityOneStep(Context context,
            Intent intent) {
        if (context == null || intent == null) {
            LogUtils.warn(TAG, "getMethodStartActivityOneStep: input is null, return!");
            return Optional.empty();
        }
        Optional<Method> methodStartActivityOneStep = Optional.empty();
        try {
            Class<?> activityManagerExClass = Class.forName(
                    "com.huawei.android.app.ActivityManagerEx");
            methodStartActivityOneStep = Optional.ofNullable(
                    HwUtils.getMethod(activityManagerExClass, "startActivityOneStep",
                            new Class[] { Context.class, Intent.class, int.class }));
        } catch (ClassNotFoundException e) {
            LogUtils.warn(TAG, "getMethodStartActivityOneStep called fail exception: "
                    + "ClassNotFoundException");
        } catch (Exception e) {
            LogUtils.warn(TAG, "getMethodStartActivityOneStep unkown exception: " +
                    e.getClass().getName());
        }
        return methodStartActivityOneStep;
    }

    /**
     * Tries a one-step freeform launch and otherwise falls back to Utils.safeStartActivity. An
     * unset property or a data string of exactly mailto: skips the freeform attempt; a mailto URI
     * with anything after the colon still takes it.
     */
    public static boolean startActivityForMultiWindow(Context context, final Intent intent) {
        if (context == null || intent == null) {
            LogUtils.warn(TAG, "startActivityForMultiWindow: input is null, return!");
            return false;
        }
        boolean ret = false;
        if (!isHwMultiwindowSupported() || ("mailto:".equals(intent.getDataString()))) {
            LogUtils.warn(TAG, "startActivityForMultiWindow: Huawei Multi-Window is not supported!");
            return Utils.safeStartActivity(context, intent, TAG);
        }
        Optional<Method> methodStartActivityOneStep = getMethodStartActivityOneStep(context,
                intent);
        Optional<Integer> freeFormModeValue = getFreeFormMode();
        // Both the method and the freeform constant must be found; if either is missing, ret stays
        // false and the plain start below runs.
        if (methodStartActivityOneStep.isPresent() && freeFormModeValue.isPresent()) {
            ret = startActivityOneStep(context, intent, methodStartActivityOneStep.get(),
                    freeFormModeValue.get().intValue());
        }
        // A false result can come only from the fallback start, since a successful one-step launch
        // returns true directly.
        return !ret ? Utils.safeStartActivity(context, intent, TAG) : ret;
    }

    /**
     * The Class object is passed as the receiver, which Method.invoke ignores for a static method.
     * The flag is added to the caller's own intent before the invoke, so it stays set even when
     * the invoke throws and the fallback start then reuses that intent.
     */
    private static boolean startActivityOneStep(Context context, Intent intent,
            Method methodStartActivityOneStep, int freeFormModeValue) {
        try {
            Class<?> activityManagerExClass = Class.forName(
                    "com.huawei.android.app.ActivityManagerEx");
            intent.addFlags(0x8000);
            methodStartActivityOneStep.invoke(activityManagerExClass, context, intent,
                    freeFormModeValue);
            LogUtils.info(TAG, "startActivityOneStep success");
            return true;
        } catch (ClassNotFoundException | IllegalAccessException | InvocationTargetException ex) {
            LogUtils.warn(TAG, "startActivityOneStep: invoke exception " + ex.getClass().getName());
            return false;
        }
    }

    /**
     * Reads the HW_MULTI_WINDOWING_MODE_FREEFORM field with the class as the object argument; a
     * non-Integer value or any exception leaves it empty, which sends startActivityForMultiWindow
     * to the plain start.
     */
    private static Optional<Integer> getFreeFormMode() {
        Optional<Integer> freeFormModeValue = Optional.empty();
        try {
            Class<?> activityManagerExClass =
                    Class.forName("com.huawei.android.app.ActivityManagerEx");
            Object freeFormModeFromField =
                    HwUtils.getField(activityManagerExClass, activityManagerExClass, "HW_MULTI_WINDOWING_MODE_FREEFORM");
            if (freeFormModeFromField instanceof Integer) {
               freeFormModeValue = Optional.of((Integer) freeFormModeFromField);
            }
        } catch (ClassNotFoundException e) {
            LogUtils.warn(TAG, "getFreeFormMode called fail exception: " + e.getClass().getName());
        } catch (Exception e) {
            LogUtils.warn(TAG, "getFreeFormMode unkown exception: " + e.getClass().getName());
        }
        return freeFormModeValue;
    }

    /**
     * When the property is unset, a native multi-window report from Utils short-circuits to true.
     * Otherwise, or when that report is false, the answer comes from the vendor split-screen
     * check, which counts only primary and secondary modes.
     */
    public static boolean isInMultiWindowMode(Activity activity) {
        if (!isHwMultiwindowSupported()) {
            //USE_NATIVE_MULTIWINDOW && split-screen
            if (Utils.isInMultiWindowMode()) {
                return true;
            }
        }
        //Huawei multi-window primary or secondary split-screen
        return isInHwMultiWindowMode(activity);
    }

    /**
     * True only when the activity's mode matches the primary or the secondary split constant.
     * Unlike isInFreeFormMode, it does not consult the property first.
     */
    public static boolean isInHwMultiWindowMode(Activity activity) {
        boolean ret = false;
        if (activity == null) {
            LogUtils.warn(TAG, "isInSplitFormMode : activity is null, return false");
            return false;
        }
        try {
            Class cls = Class.forName("com.huawei.android.app.ActivityManagerEx");
            Object instance = cls.newInstance();
            Method getActivityWindowModeMethod = HwUtils.getMethod(cls,
                    "getActivityWindowMode", new Class[] { Activity.class });
            Object ret1 = HwUtils.invoke(getActivityWindowModeMethod, instance, new Object[] { activity });
            Object primaryObj = HwUtils.getField(instance, cls, "HW_MULTI_WINDOWING_MODE_PRIMARY");
            Object secondaryObj = HwUtils.getField(cls, cls, "HW_MULTI_WINDOWING_MODE_SECONDARY");

            // All three values must be Integers; if any is not, control falls through to the final
            // false.
            if ((ret1 instanceof Integer) && (primaryObj instanceof Integer)
                    && (secondaryObj instanceof Integer)) {
                ret = ret1.equals(primaryObj) || ret1.equals(secondaryObj);
                return ret;
            }
        } catch (ClassNotFoundException e) {
            LogUtils.warn(TAG, "isInSplitFormMode -> ActivityManagerEx not found.");
        } catch (IllegalAccessException e) {
            LogUtils.warn(TAG, "isInSplitFormMode has IllegalAccessException");
        } catch (InstantiationException e) {
            LogUtils.warn(TAG, "isInSplitFormMode has InstantiationException");
        }
        return false;
    }

    /**
     * Requires split-screen without freeform, then calls getSplitStacksPos(activity, 0) and
     * returns true exactly when the returned Bundle's primaryPosition is 0. A non-Bundle result,
     * including null, gives false.
     */
    public static boolean isUpDownMultiWindowMode(Activity activity) {
        if (isInMultiWindowMode(activity) && !isInFreeFormMode(activity)) {
            try {
                Class cls = Class.forName("com.huawei.android.app.ActivityManagerEx");
                Object instance = cls.newInstance();
                Method getSplitStacksPosMethod = HwUtils.getMethod(cls,
                        "getSplitStacksPos",
                        new Class[] { Context.class, int.class });
                Object ret = HwUtils.invoke(getSplitStacksPosMethod, instance,
                        new Object[] { activity, 0 });
                if (ret instanceof Bundle) {
                    return SafeBundle.getInt((Bundle) ret,
                            "primaryPosition") == 0;
                }
            } catch (ClassNotFoundException e) {
                LogUtils.warn(TAG, "isInSplitFormMode -> ActivityManagerEx not found.");
            } catch (IllegalAccessException e) {
                LogUtils.warn(TAG, "isInSplitFormMode has IllegalAccessException");
            } catch (InstantiationException e) {
                LogUtils.warn(TAG, "isInSplitFormMode has InstantiationException");
            }
        }
        return false;
    }

    public static boolean isInMultiWindowSecondaryMode(Activity activity) {
        // Compares the raw mode with 101, so a null activity or a failed lookup, which both give
        // 0, reads as false.
        return getActivityWindowMode(activity) == 101;
    }

    /**
     * Calls the vendor API directly rather than by reflection, so a missing method shows up as
     * NoSuchMethodError, which is caught along with NoExtAPIException and other exceptions. A null
     * activity and every caught failure leave the default 0, which matches none of the values the
     * callers test (3, 4 and 101).
     */
    private static int getActivityWindowMode(Activity activity) {
        int windowMode = 0;
        if (activity != null) {
            try {
                windowMode = ActivityManagerEx.getActivityWindowMode(activity);
            } catch (NoSuchMethodError ex) {
                LogUtils.warn(TAG, "NoSuchMethodError");
            } catch (NoExtAPIException ex){
                LogUtils.warn(TAG, "NoExtAPIException");
            } catch (Exception ex) {
                LogUtils.warn(TAG, "Exception");
            }
        }
        return windowMode;
    }

    /**
     * Resolves the dimension by name in the androidhwext package at runtime; getIdentifier returns
     * 0 when no such resource exists, and the method then returns 0. The activity must be
     * non-null.
     */
    public static int getDragBarHeight(Activity activity) {
        int resId = activity.getResources().getIdentifier(
                "hw_multiwindow_height_of_drag_bar", "dimen", "androidhwext");
        if (resId > 0) {
            return activity.getResources().getDimensionPixelSize(resId);
        }
        return 0;
    }

    public static boolean isTopNativeMultiWindowMode(Activity activity) {
        if (activity == null) {
            return false;
        }
        // Applies only when the property is unset and NotchAdapterUtils does not report a
        // horizontal screen; in every other case it returns false.
        if (!isHwMultiwindowSupported() && !NotchAdapterUtils.isHorizontalScreen(activity)) {
            // 3: native split-screen primary window
            return getActivityWindowMode(activity) == 3;
        }
        return false;
    }

    public static boolean isInNativeMultiWindowMode(Activity activity) {
        if (activity == null) {
            return false;
        }
        // With the property set, the result is false whatever the activity's mode, because the
        // native codes are checked only on this path.
        if (!isHwMultiwindowSupported()) {
            int windowMode = getActivityWindowMode(activity);
            // 3 and 4: native split-screen primary and secondary windows
            return windowMode == 3 ||
                    windowMode == 4;
        }
        return false;
    }

}
