/*
 * Overrides the final-step hooks. It matches a protocol type passed in an intent against provider
 * templates, recognizes custom domains from a system setting, warns about unencrypted ports during
 * preconfigured auto setup, and stores a manual-sync-in-roaming preference in the background.
 * getProtocolType must run before restoreTemplate, because it fills the mProtocolType that
 * restoreTemplate compares. The unencrypted-port flag is written by setCustIsUnencryptedPortFlag
 * and read once by isEncryptedPort, which clears it. Two features are gated by system properties
 * read at class load.
 */
package com.android.email.activity.setup;

import android.app.FragmentManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.provider.Settings;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.android.email.HwCustUtilityImpl;
import com.android.emailcommon.VendorPolicyLoader;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.HostAuth;
import com.android.mail.preferences.AccountPreferences;
import com.huawei.email.activity.setup.HwCustSyncScheduleActivityImpl;
import com.huawei.emailcommon.utility.HwUtility;

public class HwCustAccountSetupFinalImpl extends HwCustAccountSetupFinal {
    private static final String TAG = "HwCustAccountSetupFinalImpl";
    private static final boolean IS_SUPPORT_PROTOCOL_TYPE = "true".equals(HwUtility
            .operateSystemPropertiesString("ro.config.em_match_protocol", "false", "get"));
    /**
     * Stays null until getProtocolType runs with the property on and a non-null intent; while it
     * is null, restoreTemplate never matches.
     */
    private String mProtocolType = null;

    @Override
    public void getProtocolType(Intent intent) {
        if (IS_SUPPORT_PROTOCOL_TYPE && intent != null) {
            mProtocolType = intent.getStringExtra("protocol_type");
            LogUtils.debug(TAG, "protocol_type = " + mProtocolType);
        }
    }

    /**
     * Restore the provider template whose field option matches the protocol type.
     *
     * @param provider the provider to restore
     * @return true if a matching template was restored
     */
    @Override
    public boolean restoreTemplate(VendorPolicyLoader.Provider provider) {
        if (!IS_SUPPORT_PROTOCOL_TYPE || provider == null) {
            return false;
        }
        // The first option equal to the protocol type wins, compared case-sensitively; for
        // example, options ["IMAP","EAS"] with type "EAS" restore template 1.
        int size = provider.fieldOptions.size();
        // check if current protocol type match the field options
        for (int i = 0; i < size; i++) {
            if (mProtocolType != null && mProtocolType.equals(provider.fieldOptions.get(i))) {
                LogUtils.debug(TAG, "Match field options: protocol = " + provider.fieldOptions.get(i));
                provider.restoreTemplate(i);
                // Restore one protocol item information, return success.
                return true;
            }
        }
        return false;
    }

    /**
     * Check the domain in the custom domain list
     *
     * @param context the context
     * @param emailAddress the email address
     * @return true if the domain of the address is a custom domain
     */
    @Override
    public boolean isCustDomain(Context context, String emailAddress) {
        if (context == null || TextUtils.isEmpty(emailAddress)) {
            return false;
        }
        // "a@" splits to one part and returns false. For "a@b@c" only "b" is used as the domain.
        String[] emails = emailAddress.split("@");
        if (emails.length <= 1) {
            return false;
        }
        String emailDomain = emails[1].trim();

        // The list is read through Settings.System, not HwUtility. Only the address side is
        // trimmed, so "x@ mail.com" yields "mail.com", but a list entry with spaces never matches.
        String prop = Settings.System.getString(context.getContentResolver(), "hw_cust_domain");
        if (!TextUtils.isEmpty(prop)) {
            String[] custDomainArray = prop.split(",");
            for (String custDomain : custDomainArray) {
                if (emailDomain.equals(custDomain)) {
                    return true;
                }
            }
        }

        return false;
    }

    private void showUnencryptedPortWarningDialog(FragmentManager fragmentManager, int unencryptedDialogId) {
         HwCustEncryptedPortDialogFragment.newInstance(unencryptedDialogId)
         .show(fragmentManager, "HwCustEncryptedPortDialogFragment");
    }

    @Override
    public boolean checkUnencryptedPortForPreConfigAutoSetup(Context context, FragmentManager fragmentManager,
            VendorPolicyLoader.Provider provider, SetupDataFragment setupDataFragment, int unencryptedDialogId) {

        // The feature switch is checked first, so with the check unsupported no host auth is read
        // or created.
        if (!HwCustUtilityImpl.isUnencryptedPortCheckSupported()) {
            return false;
        }

        if (context == null || fragmentManager == null || setupDataFragment == null || provider == null) {
            return false;
        }

        final Account account = setupDataFragment.getAccount();
        // A provider carrying a note is not checked.
        if (account == null || provider.note != null) {
            return false;
        }
        // Receive
        HostAuth recvAuth = account.getOrCreateHostAuthRecv(context);
        // Send
        HostAuth senderAuth = account.getOrCreateHostAuthSend(context);
        boolean isCheckSendAccount = false;
        if (senderAuth != null) {
            // the send account is checked only when none of the two low flag bits is set
            if ((senderAuth.mFlags & 3) != 0) {
                isCheckSendAccount = false;
            } else {
                isCheckSendAccount = true;
            }

            // The sender port is checked first. If it is reported unencrypted, the dialog is shown
            // and the receive port is never examined.
            if (HwCustUtilityImpl.isUnencryptedPort(senderAuth.mPort, isCheckSendAccount)) {
                showUnencryptedPortWarningDialog(fragmentManager, unencryptedDialogId);
                return true;
            }
        }
        if (recvAuth != null) {
            // The receive port is always checked with the send flag false, whatever the sender's
            // flags were.
            isCheckSendAccount = false;
            if (HwCustUtilityImpl.isUnencryptedPort(recvAuth.mPort, isCheckSendAccount)) {
                showUnencryptedPortWarningDialog(fragmentManager, unencryptedDialogId);
                return true;
            }
        }

        return false;
    }

    @Override
    public void setCustIsUnencryptedPortFlag(boolean isUnencryptedPortFlag) {
        if (HwCustUtilityImpl.isUnencryptedPortCheckSupported()) {
            // When the check is unsupported the flag is never stored, and isEncryptedPort ignores
            // it anyway.
            this.mIsUnencryptedPortFlag = isUnencryptedPortFlag;
        }
    }

    @Override
    public boolean isEncryptedPort() {
        boolean isEncryptedPort = true;
        // The flag is consumed by reading it: after setCustIsUnencryptedPortFlag(true), the first
        // call returns false and resets the flag, and the next call returns true.
        if (HwCustUtilityImpl.isUnencryptedPortCheckSupported()) {
            isEncryptedPort = !this.mIsUnencryptedPortFlag;
            if (this.mIsUnencryptedPortFlag) {
                this.mIsUnencryptedPortFlag = false;
            }
        }

        return isEncryptedPort;
    }

    /**
     * Write manual in roaming setting
     *
     * @param context
     *            the context, its application context is used
     * @param setupDataFragment
     *            To get the account
     */
    @Override
    public void checkAndUpdateManualInRoamingSetting(Context context,
            final SetupDataFragment setupDataFragment) {
        if (!HwCustSyncScheduleActivityImpl.isSupportManualSyncInRoaming() || (context == null)
                || (setupDataFragment == null) || (setupDataFragment.getAccount() == null)) {
            return;
        }
        final Account account = setupDataFragment.getAccount();
        // The application context is captured so the background task does not hold the given
        // context.
        final Context appContext = context.getApplicationContext();
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // The policy check and the database write run off the UI thread. The preference is
                // set only when the update changed at least one row, so it follows the stored
                // account.
                if (HwCustSyncScheduleActivityImpl.isManualInRoamingPolicySet(appContext)) {
                    if ((account != null)) {
                        ContentValues cv = new ContentValues();
                        cv.put("isManualSyncInRoaming", 1);
                        if (account.update(appContext, cv) > 0) {
                            AccountPreferences accountPreferences = AccountPreferences.get(appContext,
                                    account.getEmailAddress());
                            accountPreferences.setManualSyncWhileRoaming(true);
                        }
                    }
                }
                return null;
            }
        }.execute();
    }
}
