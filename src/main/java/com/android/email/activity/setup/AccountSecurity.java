package com.android.email.activity.setup;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.baseutils.LogUtils;
import com.android.email.NotificationController;
import com.android.email.SecurityPolicy;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Policy;
import com.android.mail.utils.AccountUtils;

/**
 * Brings the device up to an account's security policy: first makes the app a device
 * administrator, then asks for a screen lock password when the policy needs one. The account
 * syncs again once the device meets the policy.
 */
public class AccountSecurity extends Activity {
    private static final String TAG = "AccountSecurity";
    private static final String EXTRA_ACCOUNT_ID = "ACCOUNT_ID";
    private static final int REQUEST_ENABLE = 1;
    private static final int REQUEST_PASSWORD = 2;

    private long mAccountId;
    private boolean mPasswordDeclined;

    /**
     * The intent that asks the user to meet the security policy of an account. The system's own
     * device admin and password screens explain the request, so showDialog adds nothing here.
     */
    public static Intent actionUpdateSecurityIntent(Context context, long accountId, boolean showDialog) {
        final Intent intent = new Intent(context, AccountSecurity.class);
        intent.putExtra(EXTRA_ACCOUNT_ID, accountId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAccountId = getIntent().getLongExtra(EXTRA_ACCOUNT_ID, -1L);
        if (savedInstanceState == null) {
            tryAdvanceSecurity();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ENABLE && resultCode != RESULT_OK) {
            finish();
            return;
        }
        if (requestCode == REQUEST_PASSWORD && resultCode != RESULT_OK) {
            mPasswordDeclined = true;
        }
        tryAdvanceSecurity();
    }

    /** Takes the next step toward the policy, or releases the account once it is met. */
    private void tryAdvanceSecurity() {
        final Account account = Account.restoreAccountWithId(this, mAccountId);
        if (account == null) {
            finish();
            return;
        }
        final SecurityPolicy security = SecurityPolicy.getInstance(this);
        final Policy policy = account.mPolicyKey > 0 ? Policy.restorePolicyWithId(this, account.mPolicyKey) : null;
        if (security.isActive(policy)) {
            SecurityPolicy.setAccountHoldFlag(this, mAccountId, false);
            security.policiesUpdated();
            NotificationController.getInstance(this).cancelSecurityNeededNotification(mAccountId);
            AccountUtils.syncAccount(this, account);
            setResult(RESULT_OK);
            finish();
            return;
        }
        final DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        final ComponentName admin = new ComponentName(this, SecurityPolicy.PolicyAdmin.class);
        final Intent intent;
        final int request;
        if (dpm == null || !dpm.isAdminActive(admin)) {
            intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                    .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, admin);
            request = REQUEST_ENABLE;
        } else {
            if (mPasswordDeclined) {
                finish();
                return;
            }
            intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
            request = REQUEST_PASSWORD;
        }
        try {
            startActivityForResult(intent, request);
        } catch (ActivityNotFoundException e) {
            LogUtils.warn(TAG, "tryAdvanceSecurity->no settings screen for " + intent.getAction());
            finish();
        }
    }
}
