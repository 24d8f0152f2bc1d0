/*
 * Overrides the security policy hooks. Device-wide system properties, read once when the class
 * loads, switch each behavior on or off. Four overrides work together when the
 * ro.config.not_allow_simple_pwd property is on. The projection override adds the rule's column,
 * the aggregate merge combines the rule across accounts, the active-policy call pushes it to the
 * device admin, and the inactive-reason check flags a device that still allows simple passwords.
 * The remaining overrides send a screen-lock broadcast, raise a notification for one named receive
 * host, and force manual sync while roaming for every account.
 */
package com.android.email;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.Policy;
import com.android.mail.preferences.AccountPreferences;
import com.android.mail.ui.HwCustConversationSyncDisabledTipViewImpl;
import com.huawei.android.app.admin.DevicePolicyManagerCustEx;
import com.huawei.email.activity.setup.HwCustSyncScheduleActivityImpl;
import com.huawei.emailcommon.utility.HwUtility;
import com.huawei.emailcommon.utility.HwUtils;

public class HwCustSecurityPolicyImpl extends HwCustSecurityPolicy {

    private static final String TAG = "HwCustSecurityPolicyImpl";

    private static final String CHANGE_SCREEN_LOCK_ACTION =
            "com.huawei.exchange.CHANGE_SCREEN_LOCK_AFTER_TIMEOUT";

    private static final String STRING_BOOLEAN_FALSE = "false";

    private static final String STRING_BOOLEAN_TRUE = "true";

    private static final String STRING_METHOD_GET = "get";

    private static final int FLAG_RECEIVER_INCLUDE_BACKGROUND = 0x01000000;

    private static final String OUTLOOK_OFFICE365_SERVER = "outlook.office365.com";

    /**
     * Read once at class load, so changing the property needs a process restart.
     */
    private static final boolean IS_SECURITY_NOTIFICATION =
            STRING_BOOLEAN_TRUE.equals(HwUtility.operateSystemPropertiesString(
                    "ro.config.show_security_notify", STRING_BOOLEAN_FALSE, STRING_METHOD_GET));

    // Inactive reason: need to set device password.
    private static final int INACTIVE_NEED_PASSWORD = 0x04;

    /**
     * Read once at class load. It gates the simple-password rule in all four related overrides.
     */
    private static final boolean IS_FORBIDDEN_SIMPLE_PWD =
            STRING_BOOLEAN_TRUE.equals(HwUtility.operateSystemPropertiesString(
                    "ro.config.not_allow_simple_pwd", STRING_BOOLEAN_FALSE, STRING_METHOD_GET));

    private Context mContext;

    public HwCustSecurityPolicyImpl(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public void setActivePoliciesExtend() {
        sendScreenLockBroadcast();
    }

    private void sendScreenLockBroadcast() {
        // Unlike the static flags, this property is read on every call.
        boolean isUseHalfTimeOut = STRING_BOOLEAN_TRUE.equals(
                HwUtility.operateSystemPropertiesString("hw_exchange_security_policy",
                        STRING_BOOLEAN_FALSE, STRING_METHOD_GET));

        if (isUseHalfTimeOut) {
            final Intent intent = new Intent(CHANGE_SCREEN_LOCK_ACTION);
            // setFlags replaces any flags already on the intent rather than adding to them.
            intent.setFlags(FLAG_RECEIVER_INCLUDE_BACKGROUND);
            mContext.sendBroadcast(intent);
        }
    }

    @Override
    public void showSecurityNotification(Context context, Account account) {
        if (!IS_SECURITY_NOTIFICATION) {
            return;
        }
        if (context == null || account == null) {
            return;
        }
        // May create the receive HostAuth instead of only loading it, so the checks above run
        // first to avoid that work when the notification is off.
        HostAuth recvAuth = account.getOrCreateHostAuthRecv(context);
        if (recvAuth == null) {
            return;
        }
        // Exact, case-sensitive string match against one host; any other receive server gets no
        // notification.
        if (!OUTLOOK_OFFICE365_SERVER.equals(recvAuth.mAddress)) {
            return;
        }
        LogUtils.info(TAG, "showSecurityNotification->Notification shown for 365 Server");
        NotificationController nc = NotificationController.getInstance(context);
        nc.showSecurityNeededNotification(account);
    }

    @Override
    public void setActivePolicyAllowSimplePassword(ComponentName adminName, Policy policy) {
        if (IS_FORBIDDEN_SIMPLE_PWD && adminName != null && policy != null) {
            // IS_FORBIDDEN_SIMPLE_PWD is already true inside this branch, so the argument reduces
            // to the inverse of the policy flag. A policy that forbids simple passwords passes
            // false.
            DevicePolicyManagerCustEx.setAllowSimplePassword(adminName,
                    !IS_FORBIDDEN_SIMPLE_PWD || !policy.mDontAllowSimpleDevicePassword);
        }
    }

    @Override
    public String[] checkAndUpdateContentProjection(String[] projection) {
        if (!IS_FORBIDDEN_SIMPLE_PWD || projection == null) {
            return projection;
        }

        // Copies the caller's columns in order and appends the extra column last. Callers
        // therefore read it at index projection.length; a 3-column projection becomes 4 with the
        // new column at index 3. Calling this twice appends the column twice.
        String[] newProjection = new String[projection.length + 1];
        int index = 0;
        for (String item : projection) {
            newProjection[index++] = item;
        }
        newProjection[index] = "dontAllowSimpleDevicePassword";
        return newProjection;
    }

    @Override
    public void updateAggregatePolicy(Policy aggregatePolicy, Policy policy) {
        if (IS_FORBIDDEN_SIMPLE_PWD && aggregatePolicy != null && policy != null) {
            // OR-merge: once any account's policy forbids simple passwords, the aggregate forbids
            // them, and a later permissive policy cannot clear it.
            aggregatePolicy.mDontAllowSimpleDevicePassword |=
                    policy.mDontAllowSimpleDevicePassword;
        }
    }

    @Override
    public int updateInactiveReasons(Policy policy, ComponentName adminName, int reason) {
        if (IS_FORBIDDEN_SIMPLE_PWD && policy != null
                && policy.mDontAllowSimpleDevicePassword
                && DevicePolicyManagerCustEx.getAllowSimplePassword(adminName)) {
            // Adds the need-password bit without dropping existing reasons; for example, a reason
            // of 0 becomes 0x04. This happens only when the policy forbids simple passwords but
            // the device admin still allows them.
            return reason | INACTIVE_NEED_PASSWORD;
        }
        return reason;
    }

    /**
     * Update db, set roaming sync settings to manual(not sync in roaming)
     * for existing accounts.
     *
     * @param context app context
     * @return true if db updated, false if otherwise
     */
    @Override
    public boolean setRoamingSettingToManualForAll(Context context) {
        if (!HwCustSyncScheduleActivityImpl.isSupportManualSyncInRoaming() || context == null) {
            return false;
        }

        if (!HwCustSyncScheduleActivityImpl.isManualInRoamingPolicySet(context)) {
            return false;
        }

        try {
            final ContentValues values = new ContentValues();
            values.put("isManualSyncInRoaming", 1);
            // A null selection updates every account row.
            int result = context.getContentResolver().update(Account.CONTENT_URI, values,
                    null, null);
            LogUtils.info(TAG, "updated roaming setting to manual for all. result=" + result);

            // reset roaming preference
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(Account.CONTENT_URI,
                        new String[]{"emailAddress"}, null, null, null);
                // Per-account preferences are reset only after the database update. Accounts with
                // an empty address are skipped; continue in a do-while still evaluates moveToNext.
                if (cursor != null && cursor.moveToFirst()) {
                    Context appContext = context.getApplicationContext();
                    do {
                        String address = cursor.getString(0);
                        if (TextUtils.isEmpty(address)) {
                            continue;
                        }
                        AccountPreferences prefs = AccountPreferences.get(appContext, address);
                        prefs.setManualSyncWhileRoaming(true);

                        // reset the dismiss count of the roaming sync-off tip
                        HwCustConversationSyncDisabledTipViewImpl
                                .resetNumOfDismissesForAccountRoamingSyncOffInternal(
                                        context, prefs);
                    } while (cursor.moveToNext());
                }
            } finally {
                // Closing in finally releases the cursor even when preference work throws; the
                // outer catch then logs the failure.
                if (cursor != null) {
                    cursor.close();
                }
            }

            // re-trigger periodic sync for all accounts
            HwUtils.triggerPeriodSyncForAllAccounts(context);
            // The result reflects only the row count; preferences and sync have already been
            // touched. If an exception occurs after the update, false is returned even though rows
            // may have changed.
            return result > 0;
        } catch (Exception e) {
            LogUtils.error(TAG, "exception while updating roaming-setting to manual for all accounts");
        }

        return false;
    }
}
