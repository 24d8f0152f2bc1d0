/*
 * Reports KMS events through one HaReporter shared by all instances, created lazily on the first
 * event.
 */
package com.huawei.wisesecurity.ucs_kms;

import android.content.Context;

import com.huawei.wisesecurity.kfs.ha.HaReporter;
import com.huawei.wisesecurity.kfs.ha.message.ReportMsgBuilder;
import com.huawei.wisesecurity.ucs.common.report.BaseReporter;
import com.huawei.wisesecurity.ucs.common.report.ReportOption;
import com.huawei.wisesecurity.ucs.kms.outer.KmsHACapability;

/**
 *
 * event reporter of KMS module
 *
 */
public class KmsReporter extends BaseReporter implements KmsHACapability {

    public KmsReporter(String caller, ReportOption reportOption) {
        super(caller, reportOption);
    }

    private static final String UCS_KMS = "UCS_KMS";

    /**
     * Static, so every KmsReporter sends through the same HaReporter; onEvent reads and writes it
     * only under the KmsReporter class lock.
     */
    private static HaReporter haReporter;

    @Override
    protected String getLogTag() {
        return "UCS-Kms";
    }

    @Override
    protected String getReporterTag() {
        return UCS_KMS;
    }

    @Override
    public void onEvent(Context context, String eventId, ReportMsgBuilder msgBuilder, String route) {
        synchronized (KmsReporter.class) {
            // If getInstance returns null the event is dropped and creation is tried again on the
            // next event.
            if (haReporter == null) {
                haReporter = getInstance(context, UCS_KMS, "UCS-Kms");
            }
            if (haReporter != null) {
                setOobeCheck(haReporter);
                haReporter.onEvent(context, msgBuilder);
            }
        }
    }
}
