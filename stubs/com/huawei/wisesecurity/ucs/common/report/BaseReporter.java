// Stands in for the vendor's security SDK (UCS common) event reporter base; analytics stand-in.
package com.huawei.wisesecurity.ucs.common.report;

import android.content.Context;

import com.huawei.wisesecurity.kfs.ha.HaReporter;

public abstract class BaseReporter {
    protected final String caller;
    protected final ReportOption reportOption;

    public BaseReporter(String caller, ReportOption reportOption) {
        this.caller = caller;
        this.reportOption = reportOption;
    }

    protected abstract String getLogTag();

    protected abstract String getReporterTag();

    protected HaReporter getInstance(Context context, String serviceTag, String logTag) {
        return new HaReporter(serviceTag, logTag);
    }

    protected void setOobeCheck(HaReporter haReporter) {
        haReporter.setEnabled(reportOption != ReportOption.REPORT_CLOSE);
    }
}
