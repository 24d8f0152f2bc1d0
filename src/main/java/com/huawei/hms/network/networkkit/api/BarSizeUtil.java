/*
 * Works out two screen bar heights in pixels from a Context. The action bar height comes from the
 * theme's actionBarSize attribute, scaled by the display metrics. The status bar height comes from
 * reading a resource id reflectively out of the internal dimen class and resolving it through the
 * application resources.
 */
package com.huawei.hms.network.networkkit.api;

import android.content.Context;
import android.util.TypedValue;

import java.lang.reflect.Field;

public class BarSizeUtil {
    public static int getActionBarSize(Context context) {
        TypedValue mTypedValue = new TypedValue();
        // The true flag resolves references, so mTypedValue holds the final dimension; a theme
        // without the attribute gives 0.
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, mTypedValue, true)) {
            int height = TypedValue.complexToDimensionPixelSize(mTypedValue.data, context.getResources().getDisplayMetrics());
            return height;
        } else {
            return 0;
        }

    }


    /**
     * 获取设备的状态栏高度
     */
    public static int getStatusBarHeight(Context context) {
        Class<?> c = null;
        Object obj = null;
        Field field = null;
        // -1 is what comes back when any of the four caught reflective exceptions is thrown.
        int x = 0, statusBarHeight = -1;
        try {
            c = Class.forName("com.android.internal.R$dimen");
            obj = c.newInstance();
            field = c.getField("status_bar_height");
            x = Integer.parseInt(field.get(obj).toString());
            statusBarHeight = context.getApplicationContext().getResources().getDimensionPixelSize(x);
        } catch (ClassNotFoundException e) {
            NetworkLogger.logError("BubbleUtil","ClassNotFoundException in BubbleUtil",true);
        } catch (InstantiationException e) {
            NetworkLogger.logError("BubbleUtil","InstantiationException in BubbleUtil",true);
        } catch (IllegalAccessException e) {
            NetworkLogger.logError("BubbleUtil","IllegalAccessException in BubbleUtil",true);
        } catch (NoSuchFieldException e) {
            NetworkLogger.logError("BubbleUtil","NoSuchFieldException in BubbleUtil",true);
        }
        return statusBarHeight;
    }

}
