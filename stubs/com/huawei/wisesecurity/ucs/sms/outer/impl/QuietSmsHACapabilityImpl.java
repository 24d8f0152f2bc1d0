// Stands in for the vendor's security SDK (UCS SMS): the reporting hook that reports nothing.
package com.huawei.wisesecurity.ucs.sms.outer.impl;

import android.content.Context;

import com.huawei.wisesecurity.kfs.ha.message.ReportMsgBuilder;
import com.huawei.wisesecurity.ucs.sms.outer.SmsHACapability;

public class QuietSmsHACapabilityImpl implements SmsHACapability {
    @Override
    public void onEvent(Context context, String eventId, ReportMsgBuilder msgBuilder, String route) {
    }
}
