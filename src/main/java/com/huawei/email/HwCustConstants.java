/*
 * Shared constants in a class that cannot be instantiated. The predictive-address flag is read
 * once, when the class loads, from a system property that defaults to "false". It is true only
 * when that property equals "true" exactly.
 */
package com.huawei.email;

import com.huawei.emailcommon.utility.HwUtility;

public class HwCustConstants {

    /** Predictive address supported for this project. */
    public static final boolean IS_PREDICTIVE_ADDRESS_SUPPORTED = "true".equals((String) HwUtility
            .operateSystemPropertiesString("ro.config.email.predict_addr", "false", "get"));

    public static final long NO_MATCHES_ENTRY_CONTACT_ID = -9999;

    public static final String ADDRESS_TABLE_NAME = "RecipientAddress";

    public static final int BLACKLISTED_VALUE = 1;
    public static final String BLACKLIST = "blacklist";
    public static final String GET_METHOD = "get";
    public static final String TRUE_STRING = "true";
    public static final String NEWLINE_HTML = "<br>";
    public static final String STRIKE_THROUGH = "-";

    private HwCustConstants() {
    }
}
