/*
 * Calls optional toolbar extension methods through reflection, so the code still runs where the
 * extension classes are absent. The static initializer loads the classes by name and resolves the
 * Method handles once. The public setters then pass those handles to HwUtils.invoke, using the
 * class object as the call target because the methods are static. Only the handles for the start
 * icon, end icon, custom title and start content description are stored in fields.
 */
package com.huawei.emailcommon.utility;

import android.app.ActionBar;
import android.graphics.drawable.Drawable;
import android.view.ActionMode;
import android.view.View;

import com.android.baseutils.LogUtils;

import huawei.android.widget.HwToolbar;

import java.lang.reflect.Method;

public class HwActionBarExHelper {
    private static Class<?> sClassActionBarEx = null;

    private static Class<?> sClassActionModeEx = null;

    private static Method sMethodSetStartIcon = null;

    private static Method sMethodSetEndIcon = null;

    private static Method sMethodSetCustomTitle = null;

    private static Method sMethodSetStartContentDescription = null;

    static {
        try {
            // A failed load is only logged, and the class field stays null.
            sClassActionBarEx = Class.forName("huawei.android.widget.ActionBarEx");
        } catch (ClassNotFoundException e) {
            LogUtils.error("ActionBarExHelper",
                    "Get ActionBarEx class notfound->", e.toString());
        }
        // The parameter types must match the extension's signature exactly, or the lookup finds no
        // method for that name.
        sMethodSetStartIcon = getMethod(sClassActionBarEx, "setStartIcon",
                ActionBar.class, HwToolbar.class, boolean.class, Drawable.class,
                View.OnClickListener.class);
        sMethodSetEndIcon = getMethod(sClassActionBarEx, "setEndIcon",
                ActionBar.class, HwToolbar.class, boolean.class, Drawable.class,
                View.OnClickListener.class);
        sMethodSetCustomTitle = getMethod(sClassActionBarEx, "setCustomTitle",
                ActionBar.class, HwToolbar.class, View.class);
        getMethod(sClassActionBarEx,
                "setActionBarDraggable", ActionBar.class, boolean.class);
        getMethod(sClassActionBarEx,
                "resetDragAnimation", ActionBar.class);
        getMethod(sClassActionBarEx,
                "setLazyMode", ActionBar.class, boolean.class);
        getMethod(sClassActionBarEx,
                "setCanDragFromContent", ActionBar.class, boolean.class);
        sMethodSetStartContentDescription = getMethod(sClassActionBarEx,
                "setStartContentDescription", HwToolbar.class,
                CharSequence.class);
        getMethod(sClassActionBarEx, "setEndContentDescription",
                HwToolbar.class, CharSequence.class);

        try {
            sClassActionModeEx = Class
                    .forName("com.huawei.android.view.ActionModeEx");
        } catch (ClassNotFoundException e) {
            LogUtils.error("ActionBarExHelper",
                    "Get ActionModeEx class notfound->", e.toString());
        }
        getMethod(sClassActionModeEx, "setImageResource", ActionMode.class,
                int.class, int.class);
        getMethod(sClassActionModeEx, "setActionVisible", ActionMode.class,
                boolean.class, boolean.class);
    }
    private static Method getMethod(Class<?> classz, String methodName,
            Class<?>... parameterTypes) {
        return HwUtils.getMethod(classz, methodName, parameterTypes);
    }
    /**
     * Any return value from the reflective call is discarded.
     */
    private static void invoke(Method mtd, Object object, Object... args) {
        HwUtils.invoke(mtd, object, args);
    }

    public static void setStartIcon(ActionBar bar, HwToolbar toolbar,
            boolean isBackOrUp, Drawable drawable, View.OnClickListener listener) {
        // The bar, toolbar, flag, drawable and listener are passed in the order given to getMethod
        // above.
        invoke(sMethodSetStartIcon, sClassActionBarEx, bar, toolbar, isBackOrUp,
                drawable, listener);
        if (bar != null) {
            // Home-as-up is always set to the opposite of isBackOrUp, whether or not the
            // reflective call ran.
            bar.setDisplayHomeAsUpEnabled(!isBackOrUp);
        }
    }

    public static void setEndIcon(ActionBar bar, HwToolbar toolbar,
            boolean isBackOrUp, Drawable drawable, View.OnClickListener listener) {
        invoke(sMethodSetEndIcon, sClassActionBarEx, bar, toolbar, isBackOrUp,
                drawable, listener);
    }

    public static void setStartContentDescription(HwToolbar toolbar,
            CharSequence description) {
        invoke(sMethodSetStartContentDescription, sClassActionBarEx, toolbar,
                description);
    }

    public static void setCustomTitle(ActionBar actionBar, HwToolbar toolbar,
            View customTitleView) {
        invoke(sMethodSetCustomTitle, sClassActionBarEx, actionBar, toolbar,
                customTitleView);
    }
}
