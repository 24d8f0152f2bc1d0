// Stands in for the vendor's security SDK (UCS KMS): the reporting hook that reports nothing.
package com.huawei.wisesecurity.ucs.kms.outer.impl;

import android.content.Context;

import com.huawei.wisesecurity.kfs.ha.message.ReportMsgBuilder;
import com.huawei.wisesecurity.ucs.kms.outer.KmsHACapability;

public class QuietKmsHACapabilityImpl implements KmsHACapability {
    @Override
    public void onEvent(Context context, String eventId, ReportMsgBuilder msgBuilder, String route) {
    }
}
