package com.huawei.hms.network.networkkit.api;

/**
 * App-wide stored values (AppSpPreferences): c the supported country list, d its data version,
 * e the package that called the SDK.
 */
public final class x2 {
    private static final x2 INSTANCE = new x2();

    private x2() {
    }

    public static x2 h() {
        return INSTANCE;
    }

    public String c() {
        return AppSpPreferences.getInstance().getSupportCountryList();
    }

    public long d() {
        return AppSpPreferences.getInstance().getCountryCodeDataVer();
    }

    public String e() {
        return AppSpPreferences.getInstance().getCallingPackageName();
    }
}
