/*
 * Picks the analytics reporting capability for a KMS client context, checking in a fixed order: a
 * capability already set on the context wins, a closed report option gives the quiet
 * implementation, and otherwise the HA analytics class is probed by reflection to choose between
 * the inner reporter and the quiet one.
 */
package com.huawei.wisesecurity.ucs.kms.outer;

import com.huawei.wisesecurity.ucs.common.log.LogUcs;
import com.huawei.wisesecurity.ucs.common.report.ReportOption;
import com.huawei.wisesecurity.ucs.kms.outer.impl.QuietKmsHACapabilityImpl;
import com.huawei.wisesecurity.ucs.kms.request.KmsClientCtx;
import com.huawei.wisesecurity.ucs_kms.KmsReporter;

/**
 * kms selector for outer HA capability
 */
public class KmsSelector {
    private static final String TAG = "KmsSelector";

    private static final String HA_FEATURE_CLASS = "com.huawei.hianalytics.process.HiAnalyticsInstance";

    /**
     * select HA capability
     * @param ctx context
     * @return HA capability
     */
    public static KmsHACapability selectHACapability(KmsClientCtx ctx) {
        if (ctx.getHaCapability() != null) {
            return ctx.getHaCapability();
        }

        if (ReportOption.REPORT_CLOSE == ctx.getReportOption()) {
            return new QuietKmsHACapabilityImpl();
        }

        // Catching Throwable rather than only ClassNotFoundException means any failure while
        // loading the class falls back to the quiet capability.
        try {
            // try load class to check if HA feature exist
            Class.forName(HA_FEATURE_CLASS);
            LogUcs.i(TAG, "outer HA capability is null, use inner capability");
            return new KmsReporter(ctx.getHaUrl(), ctx.getReportOption());
        } catch (Throwable e) {
            LogUcs.i(TAG, "HA capability not found");
            return new QuietKmsHACapabilityImpl();
        }
    }
}
