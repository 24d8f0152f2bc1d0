/*
 * Event reporter for this module: supplies the log and reporter tags to the shared base class and
 * forwards each event to one process-wide HaReporter created on first use.
 */
package com.huawei.wisesecurity.ucs_sms;

import android.content.Context;

import com.huawei.wisesecurity.kfs.ha.HaReporter;
import com.huawei.wisesecurity.kfs.ha.message.ReportMsgBuilder;
import com.huawei.wisesecurity.ucs.common.report.BaseReporter;
import com.huawei.wisesecurity.ucs.common.report.ReportOption;
import com.huawei.wisesecurity.ucs.sms.outer.SmsHACapability;

public class SmsReporter extends BaseReporter implements SmsHACapability {
    /**
     * Shared by all instances and only touched under the class lock in onEvent.
     */
    public static HaReporter reporter;

    public SmsReporter(String caller, ReportOption reportOption) {
        super(caller, reportOption);
    }

    @Override
    public String getLogTag() {
        return "UCS-SMS";
    }

    @Override
    public String getReporterTag() {
        return "UCS_SMS";
    }

    @Override
    public void onEvent(Context context, String dcKey, ReportMsgBuilder builder, String haUrl) {
        // The lock makes the check and the creation one step, so concurrent first events create
        // one reporter at most. If getInstance returns null, the event is dropped, and creation is
        // tried again on the next call.
        synchronized (SmsReporter.class) {
            if (reporter == null) {
                reporter = getInstance(context, "UCS_SMS", "UCS-SMS");
            }

            if (reporter != null) {
                setOobeCheck(reporter);
                reporter.onEvent(context, builder);
            }
        }
    }
}
