// Stands in for the vendor's security SDK (UCS KMS): the event-reporting hook of the key service.
package com.huawei.wisesecurity.ucs.kms.outer;

import android.content.Context;

import com.huawei.wisesecurity.kfs.ha.message.ReportMsgBuilder;

public interface KmsHACapability {
    void onEvent(Context context, String eventId, ReportMsgBuilder msgBuilder, String route);
}
