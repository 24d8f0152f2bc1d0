// Stands in for the vendor's security SDK (UCS SMS): the event-reporting hook of the sign-in key service.
package com.huawei.wisesecurity.ucs.sms.outer;

import android.content.Context;

import com.huawei.wisesecurity.kfs.ha.message.ReportMsgBuilder;

public interface SmsHACapability {
    void onEvent(Context context, String eventId, ReportMsgBuilder msgBuilder, String route);
}
