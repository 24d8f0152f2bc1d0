/*
 * Collects static helpers for dialogs, toasts and system bars. Theme choice rests on
 * getEmuiThemeId, which looks up a style by name and yields 0 when it is absent. Toasts share one
 * static Toast and its creation time, so a toast is reused for two seconds and then replaced. The
 * bar setters branch by SDK level and use isDarkTheme to pick the icon bit. The cutout and app-bar
 * helpers reach system fields and classes through reflection and log any failure.
 */
package com.huawei.hms.network.networkkit.api;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.core.graphics.drawable.DrawableCompat;

import com.huawei.petalmail.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class UiUtil {
    /**
     * Shared by every showToast call; it is null before the first toast and again after a stale
     * one is dropped.
     */
    private static Toast toast;

    /**
     * Creation time of the current toast in milliseconds, with 0 meaning none. It is not refreshed
     * on reuse, so the two-second window counts from creation.
     */
    private static long lastToastTime;

    public static int getDialogThemeId(Context context)
    {
        if (context == null)
        {
            NetworkLogger.logInfo("UIUtil","getDialogThemeId, context is null", true);
            // AlertDialog.THEME_HOLO_LIGHT
            return 3;
        }

        int emuiThemeId = UiUtil.getEmuiThemeId(context);
        // From API 16, a nonzero id means the style exists on this device, and the method returns
        // 0 instead of the light theme id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && emuiThemeId != 0)
        {
            NetworkLogger.logInfo("UIUtil", "getDialogThemeId, NEEDLESS_SETTING_THEME", true);
           return 0;
        }

        NetworkLogger.logInfo("UIUtil","getDialogThemeId, THEME_HOLO_LIGHT", true);
        return 3;
    }

    public static int getEmuiThemeId(Context context){
        // getIdentifier returns 0 when the named style is missing. DataAnalyseUtil.isOverSea
        // selects the dark style name over the plain one.
        return DataAnalyseUtil.isOverSea() ?
                context.getResources().getIdentifier("androidhwext:style/Theme.Emui.Dark", null, null) : context.getResources().getIdentifier("androidhwext:style/Theme.Emui", null, null);
    }

    /**
     * A toast younger than two seconds gets its text replaced and is shown again, and the duration
     * argument only counts when a new toast is made. For example, a toast created at t=0 is reused
     * at 1500 ms, but at 2500 ms it is dropped and rebuilt.
     */
    private static void showOrUpdateToast(Context context, String message, int duration) {
        if (toast == null) {
            createToast(context, message, duration);
        } else {
            long now = System.currentTimeMillis();
            toast.setText(message);
            if (lastToastTime != 0L && now - lastToastTime > 2000L) {
                toast = null;
                lastToastTime = 0L;
            }
        }
        // Covers the stale case above, where the old toast was just dropped.
        if (toast == null) {
            createToast(context, message, duration);
        }
        toast.show();
    }

    /**
     * Only when DeviceUtils.isHwSystem is true, sets the window's layoutInDisplayCutoutMode field
     * to 1 by reflection. A missing field or other failure is logged and the window is left as it
     * was.
     */
    public static void setLayoutInDisplayCutout(Dialog dialog) {
        if (DeviceUtils.isHwSystem()) {
            try {
                Class attrsClass = dialog.getWindow().getAttributes().getClass();
                Field cutoutField = attrsClass.getDeclaredField("layoutInDisplayCutoutMode");
                cutoutField.set(dialog.getWindow().getAttributes(), 1);
            } catch (RuntimeException e) {
                NetworkLogger.logError("UIUtil", "RuntimeException: " + e.getClass().getSimpleName(), true);
            } catch (Exception e) {
                NetworkLogger.logError("UIUtil", "Exception: " + e.getClass().getSimpleName(), true);
            }

        }
    }

    /**
     * Same reflective step as the Dialog overload, applied to the activity window's attributes.
     */
    public static void setLayoutInDisplayCutout(Activity activity) {
        if (DeviceUtils.isHwSystem()) {
            try {
                Class attrsClass = activity.getWindow().getAttributes().getClass();
                Field cutoutField = attrsClass.getDeclaredField("layoutInDisplayCutoutMode");
                cutoutField.set(activity.getWindow().getAttributes(), 1);
            } catch (RuntimeException e) {
                NetworkLogger.logError("UIUtil", "RuntimeException: " + e.getClass().getSimpleName(), true);
            } catch (Exception e) {
                NetworkLogger.logError("UIUtil", "Exception: " + e.getClass().getSimpleName(), true);
            }

        }
    }

    public static boolean isDarkTheme(Context context) {
        if (context == null) {
            return false;
        } else {
            Resources resources = context.getResources();
            if (resources == null) {
                return false;
            } else {
                // Reports dark when the two theme color resources resolve to the same value. A
                // null context or null resources gives false.
                return resources.getColor(R.color.hwid_check_theme_color) == resources.getColor(R.color.hwid_check_theme_dark_color);
            }
        }
    }

    public static void showToast(final Context context, final String msg, int duration) {
        try {
            // The looked-up theme is applied to the context only when BaseUtil.isEmui is false and
            // the id is nonzero.
            if (!BaseUtil.isEmui()) {
                int themeId = UiUtil.getEmuiThemeId(context);
                if (themeId != 0) {
                    context.setTheme(themeId);
                }

            }
            showOrUpdateToast(context, msg, duration);
        } catch (Exception e) {
            // Any exception is logged and swallowed, so callers never see a toast failure.
            NetworkLogger.logError("UIUtil", e.getMessage(), false);
        }
    }

    public static void setStatusBarColor(Activity activity, int resource) {
        Window window = activity.getWindow();
        // On API 23 and up the bar takes the resource color, and bit 8192 is cleared for dark
        // themes and set otherwise. -8193 is the complement of 8192, so the AND clears only that
        // bit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(activity.getResources().getColor(resource, activity.getTheme()));
            int systemUiVisibility = window.getDecorView().getSystemUiVisibility();
            if (isDarkTheme(activity)) {
                window.getDecorView().setSystemUiVisibility(systemUiVisibility & -8193);
            } else {
                window.getDecorView().setSystemUiVisibility(systemUiVisibility | 8192);
            }

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and 22 the resource is not used: the bar becomes transparent and the
            // layout extends under it.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(0);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // On API 19 and 20 a view as tall as the status bar is added to the decor, and the
            // content root is made to fit system windows before the bar turns translucent.
            View statusBarView = new View(activity);
            ViewGroup.LayoutParams lParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, BarSizeUtil.getStatusBarHeight(activity));
            ViewGroup decorView = (ViewGroup) window.getDecorView();
            decorView.addView(statusBarView, lParams);
            ViewGroup rootView = (ViewGroup) decorView.findViewById(Window.ID_ANDROID_CONTENT);
            if (rootView != null) {
                rootView.setFitsSystemWindows(true);
            }
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    public static void showToast(Context context, int resId) {
        String message = context.getString(resId);
        // Both convenience overloads pass duration 0, which Toast treats as LENGTH_SHORT.
        showToast(context, message, 0);
    }

    public static void showToast(Context context, String message) {
        showToast(context, message, 0);
    }

    private static void createToast(Context context, String message, int duration) {
        // Records the creation time first so that showOrUpdateToast can age the toast.
        lastToastTime = System.currentTimeMillis();
        toast = Toast.makeText(context, message, duration);
    }

    public static void hideSoftInput(Context context, IBinder windowToken) {
        // A null context or a missing input method service simply does nothing.
        if (context == null) {
            return;
        }
        try {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(windowToken, 0);
            }
        } catch (Exception e) {
            NetworkLogger.logError("UIUtil", e.getMessage(), true);
        }
    }

    public static void setNavigationBarColor(Activity activity, int resId) {
        Window window = activity.getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.setNavigationBarColor(activity.getResources().getColor(resId, null));
            int systemUiVisibility = window.getDecorView().getSystemUiVisibility();
            // Bit 16 is only touched from API 26, where -17 (its complement) clears it for dark
            // themes and OR sets it otherwise.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (isDarkTheme(activity)) {
                    window.getDecorView().setSystemUiVisibility(systemUiVisibility & -17);
                } else {
                    window.getDecorView().setSystemUiVisibility(systemUiVisibility | 16);
                }
            }

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and 22 the navigation bar turns transparent and resId is not used.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setNavigationBarColor(Color.TRANSPARENT);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // On API 19 and 20 a parent-sized view is added to the decor, the content root fits
            // system windows, and the navigation bar turns translucent.
            View navigationBarView = new View(activity);
            ViewGroup.LayoutParams lParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            ViewGroup decorView = (ViewGroup) window.getDecorView();
            decorView.addView(navigationBarView, lParams);
            ViewGroup rootView = (ViewGroup) ((ViewGroup) window.getDecorView()).findViewById(Window.ID_ANDROID_CONTENT);
            if (rootView != null) {
                rootView.setFitsSystemWindows(true);
            }

           window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }

    public static int getScreenSize(Activity activity, int orientation) {
        int height = 0;
        int width = 0;

        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();

        try {
            // getRealMetrics is reached by reflection. On any failure both sizes stay 0, so the
            // method returns 0.
            Class displayClass = Class.forName("android.view.Display");
            Method getRealMetrics = displayClass.getMethod("getRealMetrics", DisplayMetrics.class);
            getRealMetrics.invoke(display, metrics);
            height = metrics.heightPixels;
            width = metrics.widthPixels;
        } catch (RuntimeException e) {
            NetworkLogger.logInfo("UIUtil", e.getClass().getSimpleName(), true);
        } catch (Exception e) {
            NetworkLogger.logInfo("UIUtil", e.getClass().getSimpleName(), true);
        }

        // Portrait returns the real height and any other value returns the real width. For
        // example, a 1080x2340 screen gives 2340 for ORIENTATION_PORTRAIT and 1080 otherwise.
        if (Configuration.ORIENTATION_PORTRAIT == orientation) {
            return height;
        }

        return width;
    }

    public static void setAppbarBackground(ActionBar actionBar, Drawable drawable) {
        if (actionBar != null && drawable != null) {
            if (DeviceUtils.isHwSystem()) {
                try {
                    // The static ActionBarEx.setAppbarBackground is tried first, and any Throwable
                    // falls back to setBackgroundDrawable. A null bar or drawable does nothing.
                    Class actionBarExClass = Class.forName("com.huawei.android.app.ActionBarEx");
                    Method setAppbarBackground = actionBarExClass.getMethod("setAppbarBackground", ActionBar.class, Drawable.class);
                    setAppbarBackground.invoke(null, actionBar, drawable);
                } catch (Throwable e) {
                    NetworkLogger.logInfo("UIUtil", "setAppbarBackground error", true);
                    actionBar.setBackgroundDrawable(drawable);
                }

            } else {
                actionBar.setBackgroundDrawable(drawable);
            }
        }
    }

    public static void setBottomDisplayDialog(Dialog dialog) {
        NetworkLogger.logInfo("UIUtil", " enter setBottomDisplayDialog ", true);
        if (dialog == null) {
            NetworkLogger.logInfo("UIUtil", " dialog is null ", true);
        } else {
            Window window = dialog.getWindow();
            WindowManager.LayoutParams attributes = window.getAttributes();
            // With BOTTOM gravity, y is an offset from the bottom edge, so the dialog sits 120
            // pixels above it.
            attributes.y = 120;
            window.setAttributes(attributes);
            window.setGravity(Gravity.BOTTOM);
        }
    }

    public static void applyTopPadding(Activity activity, View view, int statusBarColorRes) {
        // Top padding covers the status bar plus the action bar when one is showing, and the other
        // paddings are kept.
        int topPadding = BarSizeUtil.getStatusBarHeight(activity);
        if (activity.getActionBar() != null && activity.getActionBar().isShowing()) {
            topPadding += BarSizeUtil.getActionBarSize(activity);
        }

        view.setPadding(view.getPaddingLeft(), topPadding, view.getPaddingRight(),
                view.getPaddingBottom());
        setStatusBarColor(activity, statusBarColorRes);
    }

    public static Drawable tintDrawable(Context context, Drawable originDrawable, int color) {
        // A null context returns the drawable untinted, while a null drawable returns null.
        if (StringUtil.isNull(context)) {
            NetworkLogger.logError("UIUtil", "setDrawableTint context is null.", true);
            return originDrawable;
        }

        if (StringUtil.isNull(originDrawable)) {
            NetworkLogger.logError("UIUtil", "setDrawableTint originDrawable is null.", true);
            return null;
        }

        Drawable.ConstantState constantState = originDrawable.getConstantState();
        // A fresh copy from the constant state is wrapped and mutated, so the tint does not spread
        // to drawables sharing that state. color is a resource id resolved through getColor.
        Drawable wrappedDrawable = DrawableCompat.wrap(constantState != null ? constantState.newDrawable() : originDrawable).mutate();
        DrawableCompat.setTint(wrappedDrawable, context.getColor(color));

        return wrappedDrawable;
    }
}
