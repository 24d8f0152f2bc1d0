/*
 * Switches screen capture protection on or off for a window. disableScreenCapture rejects a null
 * window, then sets or clears FLAG_SECURE and two extended window flags through
 * disableScreenRecording, all from the same isEnable value.
 */
package com.android.email.activity.setup;

import android.view.Window;
import android.view.WindowManager;

import com.android.baseutils.LogUtils;
import com.huawei.android.view.WindowManagerEx;

/**
 * ScreenShotUtils
 *
 * 截屏、录屏等隐私保护操作工具.
 */
public class ScreenShotUtils {
    /**
     * Not instantiable; the class only has static methods.
     */
    private ScreenShotUtils() {
    }

    /**
     * 禁止截屏和录屏窗口设置.
     *
     * @param window   当前窗口对象
     * @param isEnable 使用禁用模式,true表示禁止,false表示使用系统缺省
     */
    public static void disableScreenCapture(Window window, boolean isEnable) {
        if (window == null) {
            LogUtils.warn("ScreenShotUtils", " disableScreenCapture: window is null!");
            return;
        }
        // Both calls get the same isEnable, so true adds every flag and false clears every flag.
        disableScreenShots(window, isEnable);
        disableScreenRecording(window, isEnable);
    }

    /**
     * 禁止窗口截屏
     * @param window      当前窗口对象
     * @param isEnable    是否禁用
     */
    private static void disableScreenShots(Window window, boolean isEnable) {
        if (isEnable) {
            // FLAG_SECURE 确保此窗口中的内容不会出现在屏幕截图或不安全的显示屏上
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            // Passing false removes FLAG_SECURE outright, so it also clears a FLAG_SECURE that was
            // set on this window earlier by other code.
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * 禁止窗口录屏
     * @param window      当前窗口对象
     * @param isEnable    是否禁用
     */
    public static void disableScreenRecording(Window window, boolean isEnable) {
        // This method is public, so it checks for null itself when called directly rather than
        // through disableScreenCapture.
        if (window == null) {
            LogUtils.warn("ScreenShotUtils", "disableScreenRecording: window is null!");
            return;
        }
        WindowManager.LayoutParams attrs = window.getAttributes();
        // The extended flags are set through a LayoutParamsEx wrapper around the window's
        // attributes. Both values are always added or cleared together.
        WindowManagerEx.LayoutParamsEx attrsEx = new WindowManagerEx.LayoutParamsEx(attrs);
        if (isEnable) {
            // 禁用录屏功能
            attrsEx.addHwFlags(4096);
            attrsEx.addHwFlags(8192);
        } else {
            // 启动录屏功能
            attrsEx.clearHwFlags(4096);
            attrsEx.clearHwFlags(8192);
        }
        // 使属性修改生效.
        window.clearFlags(0);
    }

}
