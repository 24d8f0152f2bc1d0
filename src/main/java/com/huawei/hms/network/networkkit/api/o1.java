package com.huawei.hms.network.networkkit.api;

import android.content.Context;

/**
 * Locale parts: a region of the configuration, b its script, c the product region of the ROM.
 */
public final class o1 {
    private o1() {
    }

    public static String a(Context context) {
        return RomUtil.getRegion(context);
    }

    public static String b(Context context) {
        return RomUtil.getScript(context);
    }

    public static String c() {
        return RomUtil.getProductRegion();
    }
}
