package com.android.exchange.eas;

import android.content.Context;

import com.android.baseutils.LogUtils;
import com.android.email.SecurityPolicy;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Policy;
import com.android.exchange.EasResponse;
import com.android.exchange.adapter.Parser;
import com.android.exchange.adapter.ProvisionParser;
import com.android.exchange.adapter.Serializer;
import com.huawei.cust.HwCustUtils;

import org.apache.http.HttpEntity;

import java.io.IOException;

/**
 * Provisions the device with the server (Provision): the first round fetches the policy and a
 * temporary key, the second acknowledges the policy and gets the final key, which then goes with
 * every request as X-MS-PolicyKey. A remote wipe order is acknowledged and carried out.
 */
public class EasProvision extends EasOperation {
    private static final String TAG = "EasProvision";
    private static final String POLICY_TYPE = "MS-EAS-Provisioning-WBXML";
    private static final int PHASE_POLICY = 1;
    private static final int PHASE_ACKNOWLEDGE = 2;
    private static final int PHASE_WIPE = 3;

    private final HwCustEasProvision mHwCust = (HwCustEasProvision) HwCustUtils.createObj(
            HwCustEasProvision.class, new Object[0]);
    private int mPhase;
    private String mPolicyKey;
    private String mStatus;
    private Policy mPolicy;
    private boolean mRemoteWipe;
    private boolean mSupportable = true;

    public EasProvision(EasOperation parent) {
        super(parent);
    }

    public EasProvision(Context context, Account account) {
        super(context, account);
    }

    /** The policy the first round got, or null. */
    public Policy getPolicy() {
        return mPolicy;
    }

    /** False when the policy holds a setting this device can't apply. */
    public boolean isSupportable() {
        return mSupportable;
    }

    /** Fetches the server's policy (the first round only), as account set-up checks it. */
    public int fetchPolicy() {
        mPhase = PHASE_POLICY;
        return performOperation();
    }

    /**
     * Provisions a saved account: fetches the policy, and when the device meets it acknowledges it
     * and stores the policy and its key with the account. When the device doesn't meet it (or
     * can't) the account is held until the user has made it (AccountSecurity). Returns whether the
     * account may sync now.
     */
    public boolean provision() {
        int result = fetchPolicy();
        if (isFatal(result) || mPolicy == null && !mRemoteWipe) {
            return false;
        }
        SecurityPolicy security = SecurityPolicy.getInstance(mContext);
        if (mRemoteWipe) {
            mPhase = PHASE_WIPE;
            performOperation();
            security.remoteWipe();
            return false;
        }
        if (!mSupportable || !security.isActive(mPolicy)) {
            LogUtils.info(TAG, "The device doesn't meet the policy of account %d yet", mAccount.mId);
            security.setAccountPolicy(mAccount.mId, mPolicy, null, false);
            security.policiesRequired(mAccount.mId);
            return false;
        }
        mStatus = mHwCust == null ? "1" : mHwCust.getStatus(mContext, "1", mPolicy, 0);
        mPhase = PHASE_ACKNOWLEDGE;
        if (isFatal(performOperation()) || mPolicyKey == null) {
            return false;
        }
        security.setAccountPolicy(mAccount.mId, mPolicy, mPolicyKey);
        mAccount.mSecuritySyncKey = mPolicyKey;
        return true;
    }

    @Override
    protected String getCommand() {
        return "Provision";
    }

    @Override
    protected HttpEntity getRequestEntity() throws IOException {
        Serializer s = new Serializer();
        s.start(901); // Provision
        if (mPhase == PHASE_WIPE) {
            s.start(908).data(907, "1").end(); // RemoteWipe, Status
        } else {
            if (mPhase == PHASE_POLICY && getProtocolVersion() >= 14.1) {
                addDeviceInformationToSerializer(s);
            }
            s.start(902).start(903).data(904, POLICY_TYPE); // Policies, Policy, PolicyType
            if (mPhase == PHASE_ACKNOWLEDGE) {
                s.data(905, mPolicyKey).data(907, mStatus); // PolicyKey, Status
            }
            s.end().end();
        }
        s.end().done();
        return makeEntity(s);
    }

    @Override
    protected int handleResponse(EasResponse response) throws IOException {
        if (response.getStatus() != 200 || response.isEmpty()) {
            return RESULT_OTHER_FAILURE;
        }
        ProvisionParser parser;
        try {
            parser = new ProvisionParser(mContext, response.getInputStream());
            if (!parser.parse()) {
                return RESULT_OTHER_FAILURE;
            }
        } catch (Parser.EmptyStreamException e) {
            return RESULT_OTHER_FAILURE;
        }
        if (mPhase == PHASE_WIPE) {
            return RESULT_SUCCESS;
        }
        mRemoteWipe = parser.getRemoteWipe();
        if (parser.getPolicyStatus() != 1) {
            LogUtils.warn(TAG, "Policy status %d", parser.getPolicyStatus());
            return mRemoteWipe ? RESULT_SUCCESS : RESULT_PROVISIONING_ERROR;
        }
        mPolicyKey = parser.getSecuritySyncKey();
        if (mPhase == PHASE_POLICY) {
            mPolicy = parser.getPolicy();
            mSupportable = parser.hasSupportablePolicySet();
        }
        return RESULT_SUCCESS;
    }
}
