package com.huawei.hms.network.networkkit.api;

/**
 * Site lookups from the global configuration (GlobalCfgCacheManager).
 */
public final class w1 {
    private static final w1 INSTANCE = new w1();

    private w1() {
    }

    public static w1 c() {
        return INSTANCE;
    }

    /**
     * The site of a country, or defaultSite when it has none.
     */
    public String a(String countryCode, String defaultSite) {
        return GlobalCfgCacheManager.getInstance().resolveArea(countryCode, defaultSite);
    }

    /**
     * The configured addresses that pages may load.
     */
    public String[] a() {
        return GlobalCfgCacheManager.getInstance().getAreaCodes();
    }
}
