// Stands in for the vendor's security SDK (UCS SMS): the analytics event of the sign-in key service.
package com.huawei.wisesecurity.ucs_sms;

import com.huawei.wisesecurity.kfs.ha.message.BaseReportMsgBuilder;

public class SmsReportMsgBuilder extends BaseReportMsgBuilder {
    @Override
    public String getEventId() {
        return "UCS-SMS";
    }
}
