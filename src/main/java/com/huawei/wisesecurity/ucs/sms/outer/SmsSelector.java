/*
 * Picks the SMS reporting capability in a fixed order: a caller-supplied capability wins,
 * REPORT_CLOSE gives a quiet implementation, and otherwise the inner SmsReporter is used only if
 * the analytics class can be loaded.
 */
package com.huawei.wisesecurity.ucs.sms.outer;

import com.huawei.wisesecurity.ucs.common.log.LogUcs;
import com.huawei.wisesecurity.ucs.common.report.ReportOption;
import com.huawei.wisesecurity.ucs.sms.outer.impl.QuietSmsHACapabilityImpl;
import com.huawei.wisesecurity.ucs_sms.SmsReporter;

public class SmsSelector {
    public static final String TAG = "SmsSelector";

    public static final String HA_FEATURE_CLASS = "com.huawei.hianalytics.process.HiAnalyticsInstance";

    public static SmsHACapability selectHACapability(SmsHACapability smsHACapability, ReportOption reportOption,
            String caller) {
        if (smsHACapability != null) {
            return smsHACapability;
        }
        if (ReportOption.REPORT_CLOSE == reportOption) {
            return new QuietSmsHACapabilityImpl();
        }
        try {
            Class.forName(HA_FEATURE_CLASS);
            LogUcs.i(TAG, "outer HA capability is null, use inner capability");
            return new SmsReporter(caller, reportOption);
        } catch (Throwable t) {
            LogUcs.i(TAG, "HA capability not found");
            return new QuietSmsHACapabilityImpl();
        }
    }
}
