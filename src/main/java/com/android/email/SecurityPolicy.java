/*
 * Merges the security policies of all accounts that have one into a single strictest Policy and
 * pushes it to DevicePolicyManager, but only while the PolicyAdmin receiver is an active device
 * admin. setAccountPolicy stores an account's new policy row and reapplies the aggregate. It then
 * checks the device against that account's own policy, sets or clears the account's hold flag to
 * match, and posts a notification when the account is held. isActive performs the check without
 * changing anything, and remoteWipe wipes the device through the same admin. The singleton holds
 * the application context, the policy manager, the admin component and mHwCust, which takes part
 * in both aggregation and checks.
 */
package com.android.email;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Policy;
import com.huawei.cust.HwCustUtils;

/**
 * Applies the Exchange policies of the accounts to the device through DevicePolicyManager, and
 * holds an account whose policy the device does not meet.
 */
public class SecurityPolicy {
    private static final String TAG = "SecurityPolicy";
    /** Account flag: the account waits until the device meets its policy. */
    private static final int FLAGS_SECURITY_HOLD = 0x20;

    private static SecurityPolicy sInstance;

    private final Context mContext;
    private final DevicePolicyManager mDpm;
    private final ComponentName mAdminName;
    private final HwCustSecurityPolicy mHwCust;

    private SecurityPolicy(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext()
                : context;
        mDpm = (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
        mAdminName = new ComponentName(mContext, PolicyAdmin.class);
        // Any returned object that is not an HwCustSecurityPolicy falls back to the base class, so
        // mHwCust is never null.
        Object cust = HwCustUtils.createObj(HwCustSecurityPolicy.class, new Object[] {mContext});
        mHwCust = cust instanceof HwCustSecurityPolicy ? (HwCustSecurityPolicy) cust : new HwCustSecurityPolicy(mContext);
    }

    public static synchronized SecurityPolicy getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SecurityPolicy(context);
        }
        return sInstance;
    }

    /** The strictest policy of all accounts together. */
    private Policy computeAggregatePolicy() {
        // Starts from a new Policy and tightens it field by field for each account.
        Policy aggregate = new Policy();
        // Accounts without a policy (policyKey 0) are left out of the aggregate.
        Cursor c = mContext.getContentResolver().query(Account.CONTENT_URI,
                new String[] { "policyKey" }, "policyKey>0", null, null);
        // With no cursor, no account policies are read and the new Policy is returned as it is.
        if (c == null) {
            return aggregate;
        }
        try {
            while (c.moveToNext()) {
                Policy p = Policy.restorePolicyWithId(mContext, c.getLong(0));
                // An account whose policy row is missing adds nothing.
                if (p == null) {
                    continue;
                }
                // For these fields a larger value is stricter, so the maximum wins: minimum
                // lengths 4 and 6 give 6.
                aggregate.mPasswordMode = Math.max(aggregate.mPasswordMode, p.mPasswordMode);
                aggregate.mPasswordMinLength = Math.max(aggregate.mPasswordMinLength,
                        p.mPasswordMinLength);
                aggregate.mPasswordHistory = Math.max(aggregate.mPasswordHistory,
                        p.mPasswordHistory);
                aggregate.mPasswordComplexChars = Math.max(aggregate.mPasswordComplexChars,
                        p.mPasswordComplexChars);
                // For these limits a smaller value is stricter, but 0 means no limit, so
                // minPositive ignores zeros.
                aggregate.mPasswordMaxFails = minPositive(aggregate.mPasswordMaxFails,
                        p.mPasswordMaxFails);
                aggregate.mMaxScreenLockTime = minPositive(aggregate.mMaxScreenLockTime,
                        p.mMaxScreenLockTime);
                aggregate.mPasswordExpirationDays = minPositive(aggregate.mPasswordExpirationDays,
                        p.mPasswordExpirationDays);
                // If any one account requires encryption or disables the camera, that setting
                // applies to the whole device.
                aggregate.mRequireEncryption |= p.mRequireEncryption;
                aggregate.mDontAllowCamera |= p.mDontAllowCamera;
                mHwCust.updateAggregatePolicy(aggregate, p);
            }
        } finally {
            c.close();
        }
        return aggregate;
    }

    /**
     * Returns the smaller of two limits, where values of 0 or below mean unset: (0, 5) gives 5,
     * (10, 5) gives 5, (10, 0) gives 10 and (0, 0) gives 0.
     */
    private static int minPositive(int a, int b) {
        if (a <= 0) {
            return b;
        }
        return b <= 0 ? a : Math.min(a, b);
    }

    /** Whether the device meets the policy; a null policy asks for the aggregate of all. */
    public boolean isActive(Policy policy) {
        Policy p = policy == null ? computeAggregatePolicy() : policy;
        // A policy that sets none of these needs no device admin and counts as met even when the
        // app is not one.
        boolean needsAdmin = p.mPasswordMode != Policy.PASSWORD_MODE_NONE || p.mRequireEncryption
                || p.mDontAllowCamera || p.mMaxScreenLockTime > 0 || p.mPasswordMaxFails > 0;
        if (!needsAdmin) {
            return true;
        }
        // Any admin-backed requirement fails when the app is not an active admin.
        if (mDpm == null || !mDpm.isAdminActive(mAdminName)) {
            return false;
        }
        if (p.mPasswordMode != Policy.PASSWORD_MODE_NONE && !mDpm.isActivePasswordSufficient()) {
            return false;
        }
        // A nonzero result from mHwCust marks the policy as not met.
        if (mHwCust.updateInactiveReasons(p, mAdminName, 0) != 0) {
            return false;
        }
        // Encryption counts as met only when the storage encryption status is ACTIVE.
        return !p.mRequireEncryption || mDpm.getStorageEncryptionStatus()
                == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE;
    }

    /** Applies the aggregate policy to the device, when the app is a device admin. */
    public void policiesUpdated() {
        // Nothing is applied until the app is a device admin; PolicyAdmin.onEnabled calls this
        // method again at that point.
        if (mDpm == null || !mDpm.isAdminActive(mAdminName)) {
            return;
        }
        Policy p = computeAggregatePolicy();
        // Strong mode with complex characters maps to COMPLEX, strong mode without them to
        // ALPHANUMERIC, simple mode to NUMERIC, and anything else to UNSPECIFIED.
        int quality = p.mPasswordMode == Policy.PASSWORD_MODE_STRONG
                ? (p.mPasswordComplexChars > 0 ? DevicePolicyManager.PASSWORD_QUALITY_COMPLEX
                        : DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC)
                : p.mPasswordMode == Policy.PASSWORD_MODE_SIMPLE
                        ? DevicePolicyManager.PASSWORD_QUALITY_NUMERIC
                        : DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED;
        mDpm.setPasswordQuality(mAdminName, quality);
        mDpm.setPasswordMinimumLength(mAdminName, p.mPasswordMinLength);
        // Complex quality asks for a digit and a symbol by default; the policy counts non-letters.
        mDpm.setPasswordMinimumNumeric(mAdminName, 0);
        mDpm.setPasswordMinimumSymbols(mAdminName, 0);
        mDpm.setPasswordMinimumNonLetter(mAdminName, p.mPasswordComplexChars);
        mDpm.setPasswordHistoryLength(mAdminName, p.mPasswordHistory);
        // Converts seconds to milliseconds in long arithmetic: 300 gives 300000, and 0 passes on
        // as 0.
        mDpm.setMaximumTimeToLock(mAdminName, p.mMaxScreenLockTime * 1000L);
        mDpm.setMaximumFailedPasswordsForWipe(mAdminName, p.mPasswordMaxFails);
        // Converts days to milliseconds, also in long arithmetic: 30 days gives 2592000000, which
        // is beyond the int range.
        mDpm.setPasswordExpirationTimeout(mAdminName, p.mPasswordExpirationDays * 86400000L);
        mDpm.setCameraDisabled(mAdminName, p.mDontAllowCamera);
        mDpm.setStorageEncryption(mAdminName, p.mRequireEncryption);
        mHwCust.setActivePolicyAllowSimplePassword(mAdminName, p);
        mHwCust.setActivePoliciesExtend();
    }

    /** Sets or clears the account's security hold. */
    public static void setAccountHoldFlag(Context context, long accountId, boolean newState) {
        Account account = Account.restoreAccountWithId(context, accountId);
        if (account == null) {
            return;
        }
        // This is a read-modify-write of the stored flags: 0x01 becomes 0x21 when holding, 0x21
        // becomes 0x01 when releasing, and other bits stay as they were.
        int flags = newState ? account.mFlags | FLAGS_SECURITY_HOLD
                : account.mFlags & ~FLAGS_SECURITY_HOLD;
        ContentValues cv = new ContentValues();
        cv.put("flags", flags);
        context.getContentResolver().update(
                ContentUris.withAppendedId(Account.CONTENT_URI, accountId), cv, null, null);
    }

    public void setAccountPolicy(long accountId, Policy policy, String securityKey) {
        setAccountPolicy(accountId, policy, securityKey, true);
    }

    /**
     * Stores the account's new policy and sync key, then applies the policies. When the device
     * does not meet the policy the account is held, and with notify the user is told.
     */
    public void setAccountPolicy(long accountId, Policy policy, String securityKey,
            boolean notify) {
        Account account = Account.restoreAccountWithId(mContext, accountId);
        if (account == null) {
            LogUtils.warn(TAG, "setAccountPolicy->no account " + accountId);
            return;
        }
        ContentValues cv = new ContentValues();
        if (account.mPolicyKey > 0) {
            // The account's old policy row is deleted before the new one is saved, so the old row
            // does not linger.
            mContext.getContentResolver().delete(ContentUris.withAppendedId(Policy.CONTENT_URI,
                    account.mPolicyKey), null, null);
        }
        // A null policy stores policyKey 0, which computeAggregatePolicy skips.
        long policyKey = 0;
        if (policy != null) {
            // Resetting the id makes save insert a new row instead of updating one, and the
            // caller's Policy object is left carrying the new id.
            policy.mId = EmailContent.NOT_SAVED;
            policy.save(mContext);
            policyKey = policy.mId;
        }
        cv.put("policyKey", policyKey);
        cv.put("securitySyncKey", securityKey);
        mContext.getContentResolver().update(
                ContentUris.withAppendedId(Account.CONTENT_URI, accountId), cv, null, null);
        // Runs after the account row points at the new policy, so the aggregate includes it.
        policiesUpdated();
        // The hold is decided on this account's policy alone: a null policy never holds the
        // account, and an account whose policy is now met is released.
        boolean active = policy == null || isActive(policy);
        setAccountHoldFlag(mContext, accountId, !active);
        // The hold is set even when notify is false; only the notification is skipped.
        if (!active && notify) {
            NotificationController.getInstance(mContext).showSecurityNeededNotification(account);
        }
    }

    /** Holds the account until the device meets its policy, and tells the user. */
    public void policiesRequired(long accountId) {
        Account account = Account.restoreAccountWithId(mContext, accountId);
        if (account == null) {
            return;
        }
        // Unlike setAccountPolicy, this holds the account without checking the device.
        setAccountHoldFlag(mContext, accountId, true);
        NotificationController.getInstance(mContext).showSecurityNeededNotification(account);
    }

    /** Wipes the device, as an Exchange server may order; only a device admin can. */
    public void remoteWipe() {
        if (mDpm != null && mDpm.isAdminActive(mAdminName)) {
            // Flags 0 requests a wipe with no extra options.
            mDpm.wipeData(0);
        } else {
            LogUtils.warn(TAG, "remoteWipe->not a device admin, nothing wiped");
        }
    }

    /** The device admin receiver of the app. */
    public static class PolicyAdmin extends DeviceAdminReceiver {
        /**
         * Becoming an admin is the first moment policiesUpdated can apply anything, so the
         * aggregate is pushed here.
         */
        @Override
        public void onEnabled(Context context, android.content.Intent intent) {
            SecurityPolicy.getInstance(context).policiesUpdated();
        }
    }
}
