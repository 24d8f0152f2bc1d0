/*
 * Creates SmsClientImpl instances, either from a calling package and a report option
 * (REPORT_NORMAL when omitted) or from caller-supplied KMS and SMS reporting capabilities.
 */
package com.huawei.wisesecurity.ucs.sms;

import android.content.Context;

import com.huawei.wisesecurity.ucs.common.exception.UcsException;
import com.huawei.wisesecurity.ucs.common.report.ReportOption;
import com.huawei.wisesecurity.ucs.kms.outer.KmsHACapability;
import com.huawei.wisesecurity.ucs.sms.outer.SmsHACapability;
import com.huawei.wisesecurity.ucs_sms.SmsClientImpl;

public class SmsManage {

    /**
     * Same as the three-argument form with ReportOption.REPORT_NORMAL.
     */
    public static SmsClient getClient(Context context, String callingPackage) throws UcsException {
        return new SmsClientImpl(context, callingPackage, ReportOption.REPORT_NORMAL);
    }

    /**
     * Takes the reporting capabilities directly, so no calling package or report option is passed.
     */
    public static SmsClient getClient(Context context, KmsHACapability kmsHACapability,
            SmsHACapability smsHACapability) throws UcsException {
        return new SmsClientImpl(context, kmsHACapability, smsHACapability);
    }

    public static SmsClient getClient(Context context, String callingPackage, ReportOption reportOption)
            throws UcsException {
        return new SmsClientImpl(context, callingPackage, reportOption);
    }

}
