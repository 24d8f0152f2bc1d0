/*
 * Carries the caller identity, Android context and reporting settings that KmsSelector reads when
 * choosing an HA capability.
 */
package com.huawei.wisesecurity.ucs.kms.request;

import android.content.Context;

import com.huawei.wisesecurity.ucs.common.report.ReportOption;
import com.huawei.wisesecurity.ucs.kms.outer.KmsHACapability;

/**
 * client context of kms
 */
public class KmsClientCtx {
    String caller;
    Context context;
    /**
     * When non-null, KmsSelector returns this capability as is, and reportOption and haUrl are
     * then ignored.
     */
    KmsHACapability haCapability;
    /**
     * Passed to the inner reporter only when no capability is set and reporting is not closed.
     */
    String haUrl;
    /**
     * Defaults to REPORT_NORMAL, so reporting stays on unless the caller sets REPORT_CLOSE.
     */
    private ReportOption reportOption = ReportOption.REPORT_NORMAL;

    public KmsClientCtx() {
    }

    public String getCaller() {
        return this.caller;
    }

    public Context getContext() {
        return this.context;
    }

    public KmsHACapability getHaCapability() {
        return this.haCapability;
    }

    public String getHaUrl() {
        return this.haUrl;
    }

    public ReportOption getReportOption() {
        return this.reportOption;
    }

    public void setCaller(String caller) {
        this.caller = caller;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setHaCapability(KmsHACapability kmsHACapability) {
        this.haCapability = kmsHACapability;
    }

    public void setHaUrl(String haUrl) {
        this.haUrl = haUrl;
    }

    public void setReportOption(ReportOption reportOption) {
        this.reportOption = reportOption;
    }
}
