/*
 * Rewrites the status sent in a provisioning reply, based on a system property read once at class
 * load. In mode "13" any non-empty status other than "1" becomes "3". In mode "123" status "2"
 * becomes "3" when ret is positive and anySupportedPolicyApplied finds nothing set in the policy.
 * Any other property value leaves the status unchanged.
 */
package com.android.exchange.eas;

import android.content.Context;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.provider.Policy;
import com.huawei.emailcommon.utility.HwUtility;
import com.huawei.emailcommon.utility.SDCardEncryptionHelper;

public class HwCustEasProvisionImpl extends HwCustEasProvision{
    private static final String TAG="HwCustEasProvisionImpl";
    /**
     * Compared by equals with "13" and "123"; any other value, including the default "", enables
     * neither mode.
     */
    private static final Object EAS_POLICY_RESPONSE = HwUtility.operateSystemPropertiesString(
            "ro.config.eas_policy_response", "", "get");
    private static final String STATUS_123_FLAG = "123";
    private static final String STATUS_13_FLAG = "13";
    private static final int ZERO = 0;
    private static final String PROVISION_STATUS_NOT_APPLY = "3";

    public static boolean enabledPolicyResponse13() {
        return STATUS_13_FLAG.equals(EAS_POLICY_RESPONSE);
    }

    public static boolean enabledPolicyResponse123() {
        return STATUS_123_FLAG.equals(EAS_POLICY_RESPONSE);
    }

    @Override
    public String getStatus(Context context, String status, Policy policy, int ret) {
        // Null or empty status is returned as is in every mode.
        if (TextUtils.isEmpty(status)) {
            return status;
        }
        if (enabledPolicyResponse13() && !"1".equals(status)) {
            LogUtils.info(TAG, "changing policy response to " + PROVISION_STATUS_NOT_APPLY
                    + " over '13' flag");
            status = PROVISION_STATUS_NOT_APPLY;
        } else if (enabledPolicyResponse123() && null != policy) {
            boolean supportedPolicy = anySupportedPolicyApplied(context, policy);
            if ("2".equals(status)
                    && ret > 0 && !supportedPolicy) {
                LogUtils.info(TAG, "changing policy response to status "
                        + PROVISION_STATUS_NOT_APPLY + " over '123' flag");
                status = PROVISION_STATUS_NOT_APPLY;
            }
        }
        return status;
    }

    /**
     * True when any listed password, lock, restriction, size or lookback field is set; otherwise
     * external encryption counts only when deviceSupportsSdCardEncryption agrees. For example, a
     * policy requiring only external encryption, on a device without SD card encryption support
     * and with a card mounted, gives false.
     */
    private boolean anySupportedPolicyApplied(Context context, Policy policy) {
        if ((policy.mPasswordMode == Policy.PASSWORD_MODE_SIMPLE)
                || (policy.mPasswordMode == Policy.PASSWORD_MODE_STRONG)
                || (policy.mPasswordMinLength != ZERO)
                || (policy.mMaxScreenLockTime != ZERO)
                || (policy.mPasswordMaxFails != ZERO)
                || (policy.mPasswordExpirationDays != ZERO)
                || (policy.mPasswordHistory != ZERO)
                || policy.mDontAllowCamera
                || policy.mDontAllowSimpleDevicePassword
                || policy.mDontAllowAttachments
                || policy.mRequireEncryption
                || policy.mRequireManualSyncWhenRoaming
                || policy.mPasswordRecoveryEnabled
                || (policy.mMaxAttachmentSize > ZERO)
                || (policy.mPasswordComplexChars != ZERO)
                || (policy.mMaxCalendarLookback != ZERO)
                || (policy.mMaxEmailLookback != ZERO)) {
            return true;
        } else if (policy.mRequireEncryptionExternal && deviceSupportsSdCardEncryption(context)) {
            return true;
        }
        return false;
    }

    /**
     * With a context, a device without SD card encryption support still passes when no external
     * card is mounted; without a context only device support is checked.
     */
    private boolean deviceSupportsSdCardEncryption(Context context) {
        if (context == null) {
            return SDCardEncryptionHelper.deviceSupportsSDCardEncryption();
        } else {
            return SDCardEncryptionHelper.deviceSupportsSDCardEncryption()
                || !SDCardEncryptionHelper.isExternalSdcardMounted(context);
        }
    }
}
