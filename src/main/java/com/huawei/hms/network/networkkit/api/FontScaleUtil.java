/*
 * Reads the system font scale and keeps the last value read in a static field. When
 * BaseUtil.isHuawei() is true, every call fetches the global Configuration from
 * ActivityManagerNative by reflection. Otherwise, or when reflection throws, it returns the cached
 * value, which stays 0 if it was never read.
 */
package com.huawei.hms.network.networkkit.api;

import android.content.res.Configuration;

public class FontScaleUtil {

    private static float cachedFontScale = 0.0F;

    /**
     * get current font scale factor
     *
     * @return font scale factor
     */
    public static float getFontScale() {
        if (!BaseUtil.isHuawei()) {
            return cachedFontScale;
        }
        try {
            Configuration cfg = new Configuration();
            Class<?> cls = Class.forName("android.app.ActivityManagerNative");
            Object iam = cls.getMethod("getDefault").invoke(cls);
            Object config = iam.getClass().getMethod("getConfiguration").invoke(iam);
            cfg.updateFrom((Configuration) config);
            cachedFontScale = cfg.fontScale;
            NetworkLogger.logWarn("LargeFontsUtil", "getFontScale is " + cfg.fontScale, true);
        } catch (ClassNotFoundException e) {
            NetworkLogger.logWarn("LargeFontsUtil","getFontScale ClassNotFoundException" , true);
        } catch (NoSuchMethodException e) {
            NetworkLogger.logWarn("LargeFontsUtil","getFontScale NoSuchMethodException", true);
        } catch (Exception e) {
            NetworkLogger.logWarn("LargeFontsUtil","getFontScale " + e.getClass().getSimpleName(), true);
        }
        return cachedFontScale;
    }

    /**
     * is current font a large scale mode.
     *
     * @return true for large scale fonts
     */
    public static boolean isLargeFont() {
        // A scale of 1.45 or more counts as large. The cached fallback of 0 gives false.
        return getFontScale() >= 1.45F;
    }
}
