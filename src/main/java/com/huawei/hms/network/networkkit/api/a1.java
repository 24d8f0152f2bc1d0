package com.huawei.hms.network.networkkit.api;

/**
 * Checks of the system the screens run on.
 */
public final class a1 {
    private a1() {
    }

    /**
     * True on the vendor's system (EMUI 9 or later), whose screens draw their own title.
     */
    public static boolean e() {
        return BaseUtil.isEmui();
    }

    /**
     * True on the vendor's ROM, whose dialogs bring their own background.
     */
    public static boolean h() {
        return RomUtil.isHuawei();
    }
}
