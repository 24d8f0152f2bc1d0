/*
 * Marks the operator build and gives the default reminder values; the flag is true only when the
 * system-properties class exists and both properties equal the literals compared below.
 */
package com.huawei.emailcommon;

import com.huawei.android.os.SystemPropertiesEx;
import com.huawei.emailcommon.calendar.CommonUtils;

/**
 * A collection of constants for Mail applications.
 *
 */
public interface Constants {

    public final static boolean IS_OPERATOR_SOFTBANK = CommonUtils
            .isExistClass("com.huawei.android.os.SystemPropertiesEx")
            && ("111".equals(SystemPropertiesEx.get("ro.config.hw_opta")) && "392"
                    .equals(SystemPropertiesEx.get("ro.config.hw_optb")));
    /**
     * Both defaults are held as decimal strings, "10" and "0", not as ints.
     */
    public static final String DEFAULT_REMINDER = String.valueOf(10);
    public static final String DEFAULT_DAY_REMINDER = String.valueOf(0);

}
