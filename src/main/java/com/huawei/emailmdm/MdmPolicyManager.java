package com.huawei.emailmdm;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.android.email.EmailApplication;
import com.android.email.provider.EmailProvider;
import com.android.mail.providers.Account;
import com.android.mail.utils.AccountUtils;
import com.huawei.android.app.admin.DeviceEmailManager;
import com.huawei.emailcommon.utility.HwUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import ohos.abilityshell.HarmonyApplication;

/**
 * Singleton facade for MDM policy queries on email accounts. When the static MDM switch is off,
 * DeviceEmailManager is not queried and the permissive answer is returned instead.
 */
public class MdmPolicyManager {
    private static final String POLICY_PREFERENCE = "policy_preference";

    private static final String IS_ALLOW_SCREEN_CAPTURE = "allowScreenCapture";

    // True: it means except for combined, EAS and IMAP/POP3 support MDM,
    // otherwise, all the account cannot support MDM
    private static boolean sIsEmailmdmEnabled = true;

    /**
     * sIsEmailmdmEnabled is private and never reassigned in this class, so within this class it
     * stays true.
     */
    public static boolean emailMdmEnabled() { return sIsEmailmdmEnabled; }

    private EmailAccountPolicy mEmailAccountPolicy;

    private ExchangeAccountPolicy mExchangeAccountPolicy;

    /**
     * Both handler sets are accessed under the lock of this set, including the screen-capture set.
     */
    private final Set<ImapPop3RestrictionHandler> mRegisteredImapPop3RestrictionHandlers = new HashSet<>();

    private Set<AllowScreenCapture> mRegisteredAllowScreenCaptureHandlers = new HashSet<>();

    private DeviceEmailManager mManager = new DeviceEmailManager();

    /**
     * Determines whether the given account is allowed to be deleted or not.
     * <p>
     * A system app or an MDM responsible app can call this method to check
     * whether the given account is deletable or not.
     *
     * @param account The account to be checked.
     * @return Returns {@code true} if the account is disabled deletion of
     *         Email, or {@code false} otherwise.
     */
    public boolean isAccountDeletionDisabled(String account) {
        // A null or empty account short-circuits to "not disabled" without querying
        // DeviceEmailManager.
        if (TextUtils.isEmpty(account)) {
            LogUtils.warn("HwEmailMDM->MdmPolicyManager", "MDM6->input account is null, return false.");
            return false;
        }
        // With MDM switched off, deletion is never reported as disabled.
        boolean isAccountDeletionDisabled = emailMdmEnabled()
                ? mManager.isAccountDeletionDisabled(null, account) : false;
        LogUtils.debug("HwEmailMDM->MdmPolicyManager",
                "MDM6->isAccountDeletionDisabled->isAccountDeletionDisabled: " + isAccountDeletionDisabled);
        return isAccountDeletionDisabled;
    }

    /**
     * Determines whether the given account is allowed to be added or not.
     * <p>
     * A system app or an MDM responsible app can call this method to check
     * whether the given account is addable or not.
     *
     * @param account The account to be checked.
     * @return Returns {@code true} if the account is disabled addition of
     *         Email, or {@code false} otherwise.
     */
    public boolean isAccountAdditionDisabled(String account) {
        if (TextUtils.isEmpty(account)) {
            LogUtils.warn("HwEmailMDM->MdmPolicyManager", "MDM6->input account is null, return false.");
            return false;
        }
        boolean disabled = emailMdmEnabled()
                ? mManager.isAccountAdditionDisabled(null, account) : false;
        LogUtils.debug("HwEmailMDM->MdmPolicyManager", "MDM6->isAccountAdditionDisabled->isAccountAdditionDisabled: "
                + disabled);
        return disabled;
    }

    /**
     * Determines whether the add button is clickable or not in AccountSettings.
     * @return Returns {@code true} if the account is allow to be added.
     */
    public boolean allowToAddAccount() {
        // When addition is disabled globally, the button stays clickable only if an exception
        // whitelist exists and is non-empty.
        boolean disabled = emailMdmEnabled() ? mManager.isAccountAdditionDisabled(null) : false;
        if (disabled) {
            ArrayList<String> whiteList = mManager.getAccountsWhiteListDisablingAddition(null);
            if (whiteList == null) {
                LogUtils.warn("HwEmailMDM->MdmPolicyManager", "MDM6.0->allowToAddAccount->whiteList is null!");
                return false;
            }
            // For example, disabled with a one-address whitelist gives true, disabled with an
            // empty list gives false, and a null list also gives false.
            return !whiteList.isEmpty();
        }
        LogUtils.debug("HwEmailMDM->MdmPolicyManager", "MDM6.0->allowToAddAccount " + !disabled);
        return !disabled;
    }

    public boolean hasAccountsToDelete() {
        // Combined accounts are skipped. The loop stops at the first account that was added
        // manually but whose addition is now disabled.
        for (Account account : AccountUtils.getAccounts(EmailApplication.getActiveInstance())) {
            if (account.isCombinedAccount()) {
                continue;
            }
            boolean isManuallyAddedAndShouldDelete = isManuallyAddedAndShouldDelete(HwUtils.getAppContext(),
                    account.getEmailAddress(), account.isImapOrPop3Account());
            if (isManuallyAddedAndShouldDelete) {
                LogUtils.info("HwEmailMDM->MdmPolicyManager", "MDM6->has accounts to delete.");
                return true;
            }
        }
        return false;
    }

    public boolean hasLimitForwardPolicy() {
        return MdmAccountPolicyPreferences.hasLimitForwardPolicy();
    }

    /**
     * This is a Set, so registering the same handler twice keeps one entry and notifies it once.
     */
    public void registerImapPop3RestrictionHandlers(ImapPop3RestrictionHandler handler) {
        synchronized (mRegisteredImapPop3RestrictionHandlers) {
            mRegisteredImapPop3RestrictionHandlers.add(handler);
        }
    }

    public void registerAllowScreenCaptureHandler(AllowScreenCapture allowScreenCapture) {
        synchronized (mRegisteredImapPop3RestrictionHandlers) {
            mRegisteredAllowScreenCaptureHandlers.add(allowScreenCapture);
        }
    }

    /**
     * Must run with a non-null context before getEasAccountPolicy and getEmailAccountPolicy are
     * used, because both return null until then. A second call replaces both policies. The
     * controllers are singletons, so registering them again adds no duplicates.
     */
    public void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("You must call MdmPolicyManager.init() before calling this method ");
        }

        mEmailAccountPolicy = new EmailAccountPolicy(context);
        mExchangeAccountPolicy = new ExchangeAccountPolicy(context);

        // Handlers and per-account preferences are set up only when MDM is on. Otherwise
        // setAllowPop3Imap and setAllowScreenCapture have nobody to notify.
        if (emailMdmEnabled()) {
            registerAllowScreenCaptureHandler(ScreenCaptureController.getInstance());
            registerImapPop3RestrictionHandlers(ImapPop3RestrictionController.getInstance());
            MdmAccountPolicyPreferences.init(context);
        }
    }

    private static MdmPolicyManager sInstance;

    private static SharedPreferences sPolicyDataPrefernce;

    /**
     * Creating the instance also opens the policy preferences that isAllowScreenCapture reads. The
     * cast requires the active application to be a HarmonyApplication.
     */
    public static synchronized MdmPolicyManager getInstance() {
        if (sInstance == null) {
            sInstance = new MdmPolicyManager();
            sPolicyDataPrefernce = ((HarmonyApplication) EmailApplication.getActiveInstance())
                    .getSharedPreferences(POLICY_PREFERENCE, Context.MODE_PRIVATE);
        }
        return sInstance;
    }

    public ExchangeAccountPolicy getEasAccountPolicy() {
        return mExchangeAccountPolicy;
    }

    public EmailAccountPolicy getEmailAccountPolicy() {
        return mEmailAccountPolicy;
    }

    /**
     * Checks whether IMAP/POP3 account is allowed to create or not.
     *
     * @return {@code true} if IMAP/POP3 accounts are not disabled by MDM.
     */
    public boolean isAllowPop3Imap() {
        // With MDM off, IMAP/POP3 is always reported as allowed.
        boolean atomicDisabled = emailMdmEnabled()
                ? mManager.isPop3ImapDisabled(null) : false;
        boolean isAllowPop3Imap = !atomicDisabled;
        LogUtils.info("HwEmailMDM->MdmPolicyManager", "isAllowPop3Imap " + isAllowPop3Imap);
        return isAllowPop3Imap;
    }

    /**
     * Set the result whether IMAP/POP3 account is allowed to create or not to
     * all the registered listeners.
     *
     * @param isAllowPop3Imap {@code true} if IMAP/POP3 account is allowed to
     *            create and {@code false} otherwise.
     */
    public void setAllowPop3Imap(boolean isAllowPop3Imap) {
        LogUtils.info("HwEmailMDM->MdmPolicyManager", "setAllowPop3Imap->isAllowPop3Imap: " + isAllowPop3Imap);
        // Every registered handler is called synchronously while the lock is held, even when the
        // value has not changed.
        synchronized (mRegisteredImapPop3RestrictionHandlers) {
            for (ImapPop3RestrictionHandler handler : mRegisteredImapPop3RestrictionHandlers) {
                handler.onImapPop3RestrictionChanged(isAllowPop3Imap);
            }
        }
    }

    /**
     * Unlike setAllowPop3Imap, handlers fire only when the value differs from the stored one. The
     * new value is saved in the finally block, so it persists even if a handler throws.
     */
    public void setAllowScreenCapture(boolean isAllowScreenCapture) {
        LogUtils.info("HwEmailMDM->MdmPolicyManager", " setAllowScreenCapture isAllowScreenCapture =" +
            isAllowScreenCapture + ";isAllowScreenCapture =" + isAllowScreenCapture());
        try {
            // This comparison must run before save(). Afterwards the stored value would always
            // equal the new one, and no handler would fire.
            if (isAllowScreenCapture != isAllowScreenCapture()) {
                synchronized (mRegisteredImapPop3RestrictionHandlers) {
                    for (AllowScreenCapture allowScreenCapture : mRegisteredAllowScreenCaptureHandlers) {
                        LogUtils.info("HwEmailMDM->MdmPolicyManager", " handle changed");
                        allowScreenCapture.onAllowScreenCaptureChanged(isAllowScreenCapture);
                    }
                }
            }
        } finally {
            save(IS_ALLOW_SCREEN_CAPTURE, isAllowScreenCapture);
        }
    }

    /**
     * Defaults to true, so screen capture is allowed when nothing has been stored yet.
     */
    public static synchronized boolean isAllowScreenCapture() {
        return sPolicyDataPrefernce.getBoolean(IS_ALLOW_SCREEN_CAPTURE, true);
    }

    /**
     * Reopens the preferences if save() runs before getInstance() has set them. Values of types
     * other than String, Boolean, Float, Integer or Long are only logged, but commit() still runs.
     * commit() writes synchronously on the calling thread.
     */
    private static synchronized void save(String key, Object value) {
        if (sPolicyDataPrefernce == null) {
            sPolicyDataPrefernce = ((HarmonyApplication) EmailApplication.getActiveInstance())
                    .getSharedPreferences(POLICY_PREFERENCE, Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = sPolicyDataPrefernce.edit();

        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            LogUtils.warn("HwEmailMDM->MdmPolicyManager", "useless branch");
        }
        editor.commit();
    }

    /**
     * Checks whether current account is configured to force synchronized
     *
     * @param account specific account.
     */
    public boolean isForceSyncCalendar(Context context, String account) {
        // True only when MDM is on and the EAS entry's calendar sync value equals 2.
        return (emailMdmEnabled()) && (MdmAccountPolicyPreferences.get(context, account,
                "eas").getCalendarSyncValue() == 2);
    }

    /**
     * Checks whether current account is configured to force synchronized
     *
     * @param account specific account.
     */
    public boolean isForceSyncContacts(Context context, String account) {
        // True only when MDM is on and the EAS entry's contacts sync value equals 2.
        return (emailMdmEnabled()) && (MdmAccountPolicyPreferences.get(context, account,
                "eas").getContactsSyncValue() == 2);
    }

    /**
     * Checks whether current account is configured to allow forward
     *
     * @param account specific account.
     */
    public boolean isAllowForward(Context context, String account, boolean isEAS) {
        // With MDM off, forwarding is always allowed and the preferences are not read.
        if (!emailMdmEnabled()) {
            return true;
        }
        return MdmAccountPolicyPreferences.get(context, account,
                isEAS ? "eas"
                        : "imap-pop3")
                .isAllowEmailForwarding();
    }

    /**
     * Sets whether current account is allowed to forward
     *
     * @param account specific account.
     */
    public void setAllowForward(Context context, String client, String account, boolean allowForward) {
        // A null context or an empty client or account is ignored with a warning, and nothing is
        // written.
        if (context == null || TextUtils.isEmpty(client) || TextUtils.isEmpty(account)) {
            LogUtils.warn("HwEmailMDM->MdmPolicyManager", "setAllowForward: input illegal, return!");
            return;
        }
        // The same forwarding policy is written to both the EAS and IMAP/POP3 entries.
        // isAllowForward then gives the same answer whatever isEAS says.
        MdmAccountPolicyPreferences accountPreferences = MdmAccountPolicyPreferences.get(context, account,
                "eas");
        accountPreferences.setAddAccountMdmClient(client);
        accountPreferences.setEmailForwardByMdm(true);
        accountPreferences.setAllowEmailForwarding(allowForward);
        accountPreferences = MdmAccountPolicyPreferences.get(context, account,
                "imap-pop3");
        accountPreferences.setAddAccountMdmClient(client);
        accountPreferences.setEmailForwardByMdm(true);
        accountPreferences.setAllowEmailForwarding(allowForward);
    }

    /**
     * Checks whether current account is configured to allow html display
     *
     * @param account specific account.
     */
    public boolean isAllowHtmlDisplay(Context context, String account, boolean isEAS) {
        // Unlike isAllowForward, this reads the preferences even when MDM is switched off.
        return MdmAccountPolicyPreferences.get(context, account,
                isEAS ? "eas"
                        : "imap-pop3")
                .isAllowHtmlDisplay();
    }

    /**
     * to delete MDM accounts when the MDM client is removed
     * to release the resource occupied by mdm client by deleting the
     * generated files and notify email app
     */
    public void onActiveAdminRemoved(Context context, String client) {
        // Accounts are removed through the data source first. The client's account ids are then
        // read before deleteRedundantFiles runs, and only afterwards are provider rows deleted.
        // Keep this order.
        AccountSettingPresenter.getInstance().getAccountDataSource().removeAccountsByMdmClient(context, client);
        ArrayList<Long> accountIds = MdmAccountPolicyPreferences.getAccountIdBySpecailMdmClient(client);
        // When MDM removed, delete redundant files of this client
        MdmAccountPolicyPreferences.deleteRedundantFiles(context, client);
        // An empty id list ends the call here, after the data-source removal and the file cleanup
        // have already run.
        if (accountIds.size() == 0) {
            LogUtils.warn("HwEmailMDM->MdmPolicyManager", "onActiveAdminRemoved-->accountIds.size() == 0");
            return;
        }
        ContentResolver contentResolver = context.getContentResolver();
        int accountIdsSize = accountIds.size();
        for (int i = 0; i < accountIdsSize; i++) {
            long accountId = accountIds.get(i);
            // A negative id is skipped on its own, and the remaining ids are still deleted.
            if (accountId < 0) {
                LogUtils.error("HwEmailMDM->MdmPolicyManager", "onActiveAdminRemoved-->accountId < 0");
                continue;
            }
            Uri accountDeleteUri = EmailProvider.uiUri("uiaccount", accountId);
            LogUtils.debug("HwEmailMDM->MdmPolicyManager",
                    "onActiveAdminRemoved-->uiaccount delete account id:" + accountId);
            if (accountDeleteUri != null) {
                contentResolver.delete(accountDeleteUri, null, null);
            }
        }
    }

    /**
     * check whether account is added by MDM client or not
     *
     * @return true, if account is added by MDM client, otherwise false.
     */
    public boolean isAccountAddedByMdm(Context context, String address, boolean isImapOrPop3) {
        // The flag is reversed compared with isAllowForward: true selects "imap-pop3", false
        // selects "eas".
        return MdmAccountPolicyPreferences
                .get(context, address, isImapOrPop3 ? "imap-pop3"
                        : "eas").isAccountAddedByMdm();
    }

    /**
     * check whether account was not added by MDM and should be deleted
     * because account addition is disabled for it.
     *
     * @param address Account email address.
     * @return true, This account wasn't added by MDM and its addition is
     *         disabled, otherwise false.
     */
    boolean isManuallyAddedAndShouldDelete(Context context, String address, boolean isImapOrPop3Account) {
        // Accounts added by MDM are never flagged for deletion, even when addition of their
        // address is disabled.
        if (isAccountAddedByMdm(context, address, isImapOrPop3Account)) {
            return false;
        }
        if (isAccountAdditionDisabled(address)) { // called after !isAccountAddedByMdm
            LogUtils.info("HwEmailMDM->MdmPolicyManager", "isManuallyAddedAndShouldDelete : "
                    + HwUtils.convertAddress(address));
            return true;
        }
        return false;
    }

    /**
     * Set MDM server script value to support S/MIME.
     *
     * @param address Account email address.
     * @param isforceSmime The forceSmime flag value to set.
     * @param value The forceSmime flag value to set
     */
    public void setForceSmime(Context context, String address, boolean isforceSmime, int value) {
        // S/MIME and certificate-alias settings are stored only in the EAS entry of the account.
        MdmAccountPolicyPreferences.get(context, address,
                "eas").setForceSmime(isforceSmime, value);
    }

    /**
     * Get the value forceSmime set from MDM server to check whether current
     * org support S/MIME.
     *
     * @param address Account email address.
     *
     * @param value The forceSmime flag value to check
     *
     * @return Returns {@code true} if the device has been configured to allow
     *         supporting S/MIME; Returns {@code false} if S/MIME is not
     *         supported
     */
    public boolean isForceSmime(Context context, String address, int value) {
        return MdmAccountPolicyPreferences.get(context, address,
                "eas").isForceSmime(value);
    }

    /**
     * Set MDM server script value to force set certificate alias.
     *
     * @param address Account email address.
     * @param certificateAlias certificate alias value.
     */
    public void setForceCertificateAlias(Context context, String address, String certificateAlias, int value) {
        MdmAccountPolicyPreferences.get(context, address,
                "eas").setForceCertificateAlias(certificateAlias, value);
    }

    /**
     * Get MDM server script value of the forced certificate alias.
     *
     * @param address Account email address.
     * @return certificate alias value.
     */
    public String getForceCertificateAlias(Context context, String address, int value) {
        return MdmAccountPolicyPreferences.get(context, address,
                "eas").getForceCertificateAlias(value);
    }

    private static class EmailMdmSecurityException extends Exception {
    }

    public interface ImapPop3RestrictionHandler {
        void onImapPop3RestrictionChanged(boolean isAllowPop3Imap);
    }

    public interface AllowScreenCapture {
        void onAllowScreenCaptureChanged(boolean isAllowScreenCapture);
    }
}
