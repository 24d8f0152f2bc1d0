package com.huawei.hms.network.networkkit.api;

/**
 * Font size check (FontScaleUtil).
 */
public final class f1 {
    private f1() {
    }

    /**
     * True when the user has chosen a large font.
     */
    public static boolean b() {
        return FontScaleUtil.isLargeFont();
    }
}
