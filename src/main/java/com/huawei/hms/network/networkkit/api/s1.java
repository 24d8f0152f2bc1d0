package com.huawei.hms.network.networkkit.api;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Dialog, toast and theme helpers of the screens (UiUtil).
 */
public class s1 extends UiUtil {
    /**
     * The theme for the screens' dialogs.
     */
    public static int a(Context context) {
        return getDialogThemeId(context);
    }

    /**
     * Shows a short toast with a string resource.
     */
    public static void a(Context context, int resId) {
        showToast(context, resId);
    }

    /**
     * The drawable tinted with a color resource.
     */
    public static Drawable a(Context context, Drawable drawable, int colorRes) {
        return tintDrawable(context, drawable, colorRes);
    }

    /**
     * Places the dialog at the bottom of the screen.
     */
    public static void a(Dialog dialog) {
        setBottomDisplayDialog(dialog);
    }

    /**
     * Lets the dialog draw into the display cutout.
     */
    public static void b(Dialog dialog) {
        setLayoutInDisplayCutout(dialog);
    }

    public static boolean c(Context context) {
        return isDarkTheme(context);
    }
}
