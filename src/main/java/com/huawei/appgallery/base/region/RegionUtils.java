/*
 * Resolves the device's product country from three sources in turn: the region system property,
 * then the part after the last hyphen of the product locale property, then the default locale's
 * country. isChinaROM compares that result with "CN", ignoring case.
 */
package com.huawei.appgallery.base.region;

import android.text.TextUtils;

import com.huawei.appgallery.base.os.HwSystemProperties;
import com.huawei.secure.android.common.util.SafeString;

import java.util.Locale;

@Deprecated
public abstract class RegionUtils {
    /**
     * Returns "" rather than null when there is no default locale or no country, so callers can
     * test the result with TextUtils.isEmpty.
     */
    private static String getLocalCountry() {
        String country = "";
        Locale locale = Locale.getDefault();
        if (locale != null) {
            String countryTemp = locale.getCountry();
            if (countryTemp != null) {
                country = countryTemp;
            }
        }
        return country;
    }

    @Deprecated
    public static boolean isChinaROM() {
        return "CN".equalsIgnoreCase(getProductCountry());
    }

    @Deprecated
    public static String getProductCountry() {
        String productCountry = HwSystemProperties.get("ro.product.locale.region", "");

        if (!TextUtils.isEmpty(productCountry)) {
            return productCountry;
        }

        productCountry = HwSystemProperties.get("ro.product.locale", "");

        if (!TextUtils.isEmpty(productCountry)) {
            // Example: "zh-CN" yields "CN". A locale with no hyphen, such as "zh", is skipped and
            // falls through to the default locale.
            int index = productCountry.lastIndexOf("-");
            if (index != -1) {
                return SafeString.substring(productCountry, index + 1);
            }
        }

        productCountry = getLocalCountry();

        if (!TextUtils.isEmpty(productCountry)) {
            return productCountry;
        }

        return "";
    }
}
