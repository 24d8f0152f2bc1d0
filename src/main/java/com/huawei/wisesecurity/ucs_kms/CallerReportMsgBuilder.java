/*
 * Report message builder that tags events with the id "UCS-KMS" and can add a caller entry to the
 * inherited map.
 */
package com.huawei.wisesecurity.ucs_kms;

import com.huawei.wisesecurity.kfs.ha.message.BaseReportMsgBuilder;

public class CallerReportMsgBuilder extends BaseReportMsgBuilder {

    public BaseReportMsgBuilder setCaller(String caller) {
        linkedHashMap.put("caller", caller);
        return this;
    }

    @Override
    public String getEventId() {
        return "UCS-KMS";
    }

}
