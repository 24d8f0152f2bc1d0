// Stands in for the vendor's mobile services SDK: an app-supplied sink for the SDK's log lines.
package com.huawei.hms.support.log;

public interface HMSExtLogger {
    void d(String tag, String msg);

    void i(String tag, String msg);

    void w(String tag, String msg);

    void e(String tag, String msg);
}
