/*
 * Supplies safe insets for screens with curved sides. It returns zero insets when the device is
 * not curved or the activity is in free-form multi-window mode. Both public getSafeInsets
 * overloads check isCurvedSideScreen first, then free-form mode, and only then query the platform
 * helper by reflection. A View is resolved to its Activity by unwrapping its context chain.
 * getSafeInsetsForPopWindow builds on the Activity overload to narrow a popup width, and
 * setDisplaySideModeAlways changes window attributes on curved devices only.
 */
package com.android.mail.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.huawei.android.os.SystemPropertiesEx;
import com.huawei.android.view.WindowManagerEx;
import com.huawei.emailcommon.utility.HwUtils;

import java.lang.reflect.Method;
import java.util.Optional;

/**
 * Curved side adapt utils
 */
public class CurvedSideAdaptUtils {
    /**
     * Static-only utility; creating an instance, even by reflection, throws.
     */
    private CurvedSideAdaptUtils() {
        throw new UnsupportedOperationException();
    }

    public static void setDisplaySideModeAlways(Window window) {
        if (isCurvedSideScreen()) {
            if (window != null) {
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                WindowManagerEx.LayoutParamsEx layoutParamsEx =
                        new WindowManagerEx.LayoutParamsEx(layoutParams);
                layoutParamsEx.setDisplaySideMode(1);
                // The params are handed back through setAttributes after the side mode is set so
                // the window picks up the change.
                window.setAttributes(layoutParams);
            }
        }
    }

    public static Rect getSafeInsets(View view) {
        if (!isCurvedSideScreen()) {
            // if not curved screen, return Rect(0,0,0,0)
            return new Rect();
        }

        // A null view or context skips the free-form check and falls through to the platform
        // insets.
        if ((view != null) && (view.getContext() != null)) {
            Optional<Activity> activity = getActivityFromContext(view.getContext());

            if (activity.isPresent()) {
                Activity act = activity.get();
                if (act != null) {
                    if (HwMultiWindowHelper.isInFreeFormMode(act)) {
                        return new Rect();
                    }
                }
            }
        }

        return getSafeInsets();
    }

    private static Rect getSafeInsets() {
        try {
            Class<?> clazz = Class.forName("com.huawei.android.view.ExtDisplaySizeUtilEx");
            Method method = HwUtils.getMethod(clazz, "getDisplaySafeInsets");
            // A null receiver invokes the method as static; any non-Rect result, including null,
            // becomes an empty Rect.
            Object rect = HwUtils.invoke(method, null);
            return (rect instanceof Rect) ? (Rect) rect : new Rect();
        } catch (ClassNotFoundException e) {
            return new Rect();
        }
    }

    public static Rect getSafeInsets(Activity activity) {
        if (!isCurvedSideScreen()) {
            // if not curved screen, return Rect(0,0,0,0)
            return new Rect();
        }

        if (activity != null) {
            if (HwMultiWindowHelper.isInFreeFormMode(activity)) {
                return new Rect();
            }
        }
        return getSafeInsets();
    }

    private static Optional<Activity> getActivityFromContext(Context context) {
        // Walks base contexts until an Activity is found; a context that is not a ContextWrapper
        // ends the walk with an empty result.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                Activity result = (Activity) context;
                return Optional.of(result);
            } else {
                context = ((ContextWrapper) context).getBaseContext();
            }
        }

        return Optional.empty();
    }

    public static boolean isCurvedSideScreen() {
        return !TextUtils.isEmpty(SystemPropertiesEx.get("ro.config.hw_curved_side_disp", ""));
    }

    public static int getSafeInsetsForPopWindow(Activity activity ,int baseWidth) {
        if (activity != null && activity.getWindow() != null) {
            Rect safeRect =  getSafeInsets(activity);
            // Only rotation 0 narrows the width. For example, baseWidth 1080 with left and right
            // insets of 40 gives 1080-40-40+2 = 1002. Other rotations, or a null activity or
            // window, return baseWidth unchanged.
            if (activity.getWindow().getWindowManager().getDefaultDisplay().getRotation() == 0 &&
                    safeRect != null){
                return (baseWidth - safeRect.left - safeRect.right + 2);
            }
        }
        return baseWidth;
    }
}
