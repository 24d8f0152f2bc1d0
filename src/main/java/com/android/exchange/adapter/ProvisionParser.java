package com.android.exchange.adapter;

import android.content.Context;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.provider.Policy;
import com.huawei.cust.HwCustUtils;
import com.huawei.email.R;
import com.huawei.emailcommon.utility.SDCardEncryptionHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Parses the Provision response: the policy of an EASProvisionDoc (into a Policy, with the settings
 * this device can't apply listed as unsupported), the temporary or final policy key, the policy
 * status, and a remote wipe order.
 */
public class ProvisionParser extends Parser {
    private static final String TAG = "ProvisionParser";
    private static final int PROVISION = 901;
    private static final int POLICY = 903;
    private static final int POLICY_KEY = 905;
    private static final int STATUS = 907;
    private static final int REMOTE_WIPE = 908;
    private static final int EAS_PROVISION_DOC = 909;

    private final Context mContext;
    private final HwCustProvisionParser mHwCust = (HwCustProvisionParser) HwCustUtils.createObj(
            HwCustProvisionParser.class, new Object[0]);
    private Policy mPolicy;
    private String mSecuritySyncKey;
    private boolean mRemoteWipe;
    private boolean mIsSupportable = true;
    private int mStatus = 1;
    private int mPolicyStatus = 1;

    public ProvisionParser(Context context, InputStream in) throws IOException {
        super(in);
        mContext = context;
    }

    public Policy getPolicy() {
        return mPolicy;
    }

    public String getSecuritySyncKey() {
        return mSecuritySyncKey;
    }

    public boolean getRemoteWipe() {
        return mRemoteWipe;
    }

    /** False when the policy holds a setting this device can't apply. */
    public boolean hasSupportablePolicySet() {
        return mIsSupportable;
    }

    /** The status of the Provision command, and of its Policy. */
    public int getStatus() {
        return mStatus;
    }

    public int getPolicyStatus() {
        return mPolicyStatus;
    }

    @Override
    public boolean parse() throws IOException {
        if (nextTag(START_DOCUMENT) != PROVISION) {
            throw new EasParserException("Provision response expected");
        }
        while (nextTag(START_DOCUMENT) != END_DOCUMENT) {
            if (tag == STATUS) {
                mStatus = getValueInt();
            } else if (tag == REMOTE_WIPE) {
                mRemoteWipe = true;
                skipTag();
            } else if (tag == POLICY) {
                policyParser();
            } else if (tag != 902) { // Policies: step in
                skipTag();
            }
        }
        return mStatus == 1;
    }

    private void policyParser() throws IOException {
        while (nextTag(POLICY) != END) {
            if (tag == STATUS) {
                mPolicyStatus = getValueInt();
            } else if (tag == POLICY_KEY) {
                mSecuritySyncKey = getValue();
            } else if (tag == EAS_PROVISION_DOC) {
                parseProvisionDocWbxml();
            } else if (tag != 906) { // Data: step in
                skipTag();
            }
        }
    }

    /** Reads the settings of an EASProvisionDoc into the policy. */
    private void parseProvisionDocWbxml() throws IOException {
        Policy policy = new Policy();
        ArrayList<Integer> unsupported = new ArrayList<>();
        boolean passwordEnabled = false;
        boolean alphanumeric = false;
        while (nextTag(EAS_PROVISION_DOC) != END) {
            int setting = tag;
            String value = getValue().trim();
            boolean on = "1".equals(value);
            switch (setting) {
                case 910: // DevicePasswordEnabled
                    passwordEnabled = on;
                    break;
                case 911: // AlphanumericDevicePasswordRequired
                    alphanumeric = on;
                    break;
                case 912: // RequireStorageCardEncryption
                    policy.mRequireEncryptionExternal = on;
                    if (on && !SDCardEncryptionHelper.deviceSupportsSDCardEncryption()) {
                        unsupported.add(R.string.policy_require_sd_encryption);
                    }
                    break;
                case 913: // PasswordRecoveryEnabled
                    policy.mPasswordRecoveryEnabled = on;
                    break;
                case 915: // AttachmentsEnabled
                    policy.mDontAllowAttachments = "0".equals(value);
                    break;
                case 916: // MinDevicePasswordLength
                    policy.mPasswordMinLength = number(value);
                    break;
                case 917: // MaxInactivityTimeDeviceLock
                    policy.mMaxScreenLockTime = number(value);
                    break;
                case 918: // MaxDevicePasswordFailedAttempts
                    policy.mPasswordMaxFails = number(value);
                    break;
                case 919: // MaxAttachmentSize
                    policy.mMaxAttachmentSize = number(value);
                    break;
                case 920: // AllowSimpleDevicePassword
                    policy.mDontAllowSimpleDevicePassword = "0".equals(value);
                    if (mHwCust != null) {
                        mHwCust.customizeParseProvisionDocWbxml(policy, value);
                    }
                    break;
                case 921: // DevicePasswordExpiration
                    policy.mPasswordExpirationDays = number(value);
                    break;
                case 922: // DevicePasswordHistory
                    policy.mPasswordHistory = number(value);
                    break;
                case 924: // AllowCamera
                    policy.mDontAllowCamera = "0".equals(value);
                    break;
                case 925: // RequireDeviceEncryption
                    policy.mRequireEncryption = on;
                    break;
                case 928: // MinDevicePasswordComplexCharacters
                    policy.mPasswordComplexChars = number(value);
                    break;
                case 934: // RequireManualSyncWhenRoaming
                    policy.mRequireManualSyncWhenRoaming = on;
                    break;
                case 936: // MaxCalendarAgeFilter
                    policy.mMaxCalendarLookback = number(value);
                    break;
                case 937: // AllowHTMLEmail
                    policy.mDontAllowHtml = "0".equals(value);
                    break;
                case 938: // MaxEmailAgeFilter
                    policy.mMaxEmailLookback = number(value);
                    break;
                case 939: // MaxEmailBodyTruncationSize
                    policy.mMaxTextTruncationSize = number(value);
                    break;
                case 940: // MaxEmailHTMLBodyTruncationSize
                    policy.mMaxHtmlTruncationSize = number(value);
                    break;
                default:
                    LogUtils.debug(TAG, "Policy setting %d not applied", setting);
            }
        }
        policy.mPasswordMode = !passwordEnabled ? Policy.PASSWORD_MODE_NONE
                : alphanumeric ? Policy.PASSWORD_MODE_STRONG : Policy.PASSWORD_MODE_SIMPLE;
        if (!passwordEnabled) {
            policy.mPasswordMinLength = 0;
            policy.mPasswordComplexChars = 0;
        }
        if (mHwCust != null) {
            mHwCust.addManualSyncRoamingToUnsupported(policy, unsupported);
        }
        if (!unsupported.isEmpty()) {
            StringBuilder names = new StringBuilder();
            for (int id : unsupported) {
                if (names.length() > 0) {
                    names.append('\u0001');
                }
                names.append(mContext.getString(id));
            }
            policy.mProtocolPoliciesUnsupported = names.toString();
            mIsSupportable = false;
        }
        mPolicy = policy;
    }

    private static int number(String value) {
        try {
            return value.isEmpty() ? 0 : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
