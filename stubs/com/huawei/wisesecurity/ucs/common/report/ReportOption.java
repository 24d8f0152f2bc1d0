// Stands in for the vendor's security SDK (UCS common): whether its services report usage events.
package com.huawei.wisesecurity.ucs.common.report;

public enum ReportOption {
    REPORT_NORMAL,
    REPORT_CLOSE
}
