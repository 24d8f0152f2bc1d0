/*
 * Resolves dimension values from the current theme, falling back to fixed resources, and keeps two
 * of them in static fields. getAttributeDimen looks up the attribute in the context's theme and
 * uses the resource it points to, or else the given default id. It then returns that dimension in
 * pixels.
 */
package com.huawei.mail.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

import com.android.baseutils.LogUtils;
import com.huawei.email.R;

public class AttrUtils {

    private AttrUtils() {
    }

    /**
     * A value of 0 means "not yet resolved", so a dimension that truly is 0 px is read again on
     * every call.
     */
    private static int sMaxPadding = 0;

    private static int sMarginHorizontalL = 0;

    /**
     * support mulit-orientation. Should reset these dimens after orientation changes.
     */
    public static void resetAttrDimens() {
        sMaxPadding = 0;
        sMarginHorizontalL = 0;
    }

    /**
     * get max start(left) and end(right) padding
     */
    public static int getMaxPadding(Activity activity) {
        if (sMaxPadding == 0) {
            sMaxPadding =
                    getAttributeDimen(activity, 33620168, R.dimen.emui_dimens_max_start);
        }
        return sMaxPadding;
    }

    /**
     * horizontal margin of L size
     */
    public static int getElementsMarginHorizontalL(Activity activity) {
        if (sMarginHorizontalL == 0) {
            sMarginHorizontalL =
                    getAttributeDimen(activity, 33620186, R.dimen.margin_l);
        }
        return sMarginHorizontalL;
    }

    /**
     * A null context yields 0. The default id is used when the attribute does not resolve or
     * resolves to a value with no resource id.
     */
    public static int getAttributeDimen(Context activity, final int attr, final int deftID) {
        if (activity == null) {
            LogUtils.warn("", "getAttributeDimen activity is null");
            return 0;
        }
        TypedValue typedValue = new TypedValue();
        int resourceId = deftID;
        Resources.Theme theme = activity.getTheme();
        if (theme.resolveAttribute(attr, typedValue, true) && typedValue.resourceId > 0) {
            resourceId = typedValue.resourceId;
        }
        // Negative ids yield 0 instead of being passed to the resource lookup.
        if (resourceId < 0) {
            LogUtils.warn("", "resource id is " + resourceId);
            return 0;
        }
        return activity.getResources().getDimensionPixelSize(resourceId);
    }
}
