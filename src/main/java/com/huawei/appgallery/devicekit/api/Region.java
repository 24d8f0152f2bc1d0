/*
 * Immutable result of a delivery-region lookup. It holds the country code, upper-cased with US
 * locale rules and never null, and a flag telling which source produced it or why the lookup
 * failed.
 */
package com.huawei.appgallery.devicekit.api;

import java.util.Locale;

public class Region {
    /**
     * Flags 1 to 4 mark a resolved country (settings, region property, locale property, store).
     * Flags 5 to 9 mark failures, which DeliveryRegion always pairs with an empty country.
     */
    public static final int SETTINGS_COUNTRY = 1;
    public static final int LOCALE_REGION = 2;
    public static final int LOCALE_COUNTRY = 3;
    public static final int STORE_OK = 4;
    public static final int NULL_INVOKER = 5;
    public static final int NO_NETWORK = 6;
    public static final int EXCEPTION_INVOKER = 7;
    public static final int NULL_RESULT = 8;
    public static final int STORE_FAILURE = 9;

    private final String country;
    private final int flag;

    @SuppressWarnings("WeakerAccess")
    public Region(String country, int flag) {
        this.country = toUpperCase(country);
        this.flag = flag;
    }

    public String getCountry() {
        return country;
    }

    public int getFlag() {
        return flag;
    }

    private static String toUpperCase(String s) {
        return (s == null) ? "" : s.toUpperCase(Locale.US);
    }
}
