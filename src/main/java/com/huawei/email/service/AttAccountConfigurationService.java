/*
 * Turns a provisioning intent's extras into an email account and reports the outcome by
 * broadcasting "success" or "fail" under the action named by the "receiverAction" extra.
 * onHandleIntent checks the required fields, then stops early if the address already has a stored
 * account, whose sync options are only reapplied, or is still waiting for validation. Otherwise it
 * builds a new account and fills in the incoming server settings, plus the outgoing ones for
 * non-Exchange types. It then stores the requested sync flags in a per-address preferences file
 * and commits the account as not yet validated. The check and server helpers broadcast "fail"
 * themselves before returning false, so onHandleIntent only returns. getSyncInfoFromPreference
 * later reads those flags back once.
 */
package com.huawei.email.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.android.email.HwCustUtilityImpl;
import com.android.email.activity.setup.AccountSettingsUtils;
import com.android.email.activity.setup.SetupDataFragment;
import com.android.email.service.EmailServiceUtils;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.HostAuth;
import com.android.mail.preferences.MailPrefs;
import com.huawei.email.activity.setup.snt.ValidateAccountActivity;
import com.huawei.email.utils.SignatureHelper;
import com.huawei.emailcommon.utility.HwUtils;

/**
 * Service to receive and configure accounts
 */
public class AttAccountConfigurationService extends IntentService {
    /**
     * Set to this service at the start of each handled intent; the helpers use it for provider
     * queries, preferences and commits.
     */
    private Context mContext;
    /**
     * Broadcast action that sendResponse uses; it is replaced from each intent's extras and falls
     * back to a fixed default action when the extra is absent.
     */
    private String mActionResultReceiver = null;

    public AttAccountConfigurationService() {
        super("AttAccountConfigurationService");
    }

    /**
     * Method to receive and process the information for creating an account
     *
     * @param configIntent
     */
    @Override
    protected void onHandleIntent(Intent configIntent) {
        LogUtils.info("AttAccountConfigurationService", "configuring account");

        if (configIntent == null || configIntent.getExtras() == null) {
            LogUtils.warn("AttAccountConfigurationService", "intent/bundle is null!!");
            sendResponse("fail");
            return;
        }

        mContext = this;

        // Action used to broadcast the result

        Bundle configInfo = configIntent.getExtras();
        mActionResultReceiver = configInfo.getString("receiverAction",
                "com.synchronoss.r2g.huawei.accounts_receiver");

        String username = configInfo.getString("username", null);
        String accountType = configInfo.getString("accountType", null);
        String password = configInfo.getString("password", null);
        String reqEmailAddress = configInfo.getString("address", null);

        // checkAccountProperty has already broadcast "fail" when it returns false.
        if (!checkAccountProperty(accountType, username, password, reqEmailAddress)) {
            return;
        }

        // The accountname extra falls back to username when it is missing and, through the check
        // below, when it is present but empty.
        String displayName = configInfo.getString("accountname", username);
        if (TextUtils.isEmpty(displayName)) {
            displayName = username;
        }

        // Only email sync is enabled by default.
        boolean synceEmail = configInfo.getBoolean("syncEmail", true);
        boolean synceCalendar = configInfo.getBoolean("syncCalendar", false);
        boolean synceContacts = configInfo.getBoolean("syncContacts", false);

        // If the account already exists no need to process rest of the configuration.
        // New values for sync settings will be applied.
        if (updateAccountIfExists(reqEmailAddress, synceEmail, synceCalendar, synceContacts)) {
            return;
        }

        // If this account is already in account_temp db, need not handle ,just return.
        if (isAccountPresentAndYetTobeValidated(mContext, reqEmailAddress)) {
            sendResponse("success");
            return;
        }

        // Create a new account to be configured.
        Account account = getAccount();
        // Nothing has been stored for this request yet, so only "fail" is sent.
        if (account == null) {
            LogUtils.warn("AttAccountConfigurationService", "account is null!");
            sendResponse("fail");
            return;
        }

        // Either type name, in any letter case, selects the Exchange path: protocol forced to eas,
        // no outgoing server, and the Exchange-only flags and sync interval in saveAccount.
        boolean isExchange = ("exchange".equalsIgnoreCase(accountType) || "eas"
                .equalsIgnoreCase(accountType));

        // Incoming settings must succeed before outgoing ones are tried; either failure has
        // already broadcast "fail".
        if (!configRecvAuth(configInfo, account, reqEmailAddress, password, isExchange)) {
            return;
        }
        if (!configSendAuthIfNeeded(configInfo, account, reqEmailAddress, password, isExchange)) {
            return;
        }
        // Stored only after both server configurations succeeded, so a failed request leaves no
        // sync flags behind; the key is the address, not an account id.
        saveSyncInfoToPreferences(mContext, reqEmailAddress, synceEmail, synceCalendar,
                synceContacts);
        saveAccount(configInfo, account, displayName, reqEmailAddress, isExchange);
    }

    /**
     * Wraps the result string in a new extras bundle under "hacct_add_result" and broadcasts it
     * with the current mActionResultReceiver action.
     */
    private void sendResponse(String result) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(mActionResultReceiver);
        Bundle extras = new Bundle();
        extras.putString("hacct_add_result", result);
        resultIntent.putExtras(extras);
        sendBroadcast(resultIntent);
    }

    /**
     * Returns true, after reapplying the requested sync options and broadcasting "success", only
     * when the first row with exactly this address restores to an account. No row, an id of -1 or
     * a null restore all return false, so the caller goes on to create an account.
     */
    private boolean updateAccountIfExists(String reqEmailAddress, boolean synceEmail,
            boolean synceCalendar, boolean synceContact) {
        boolean result = false;
        Cursor cr = null;
        try {
            String selCluase = "emailAddress" + "=?";
            String[] selArgs = new String[]{reqEmailAddress};
            cr = getContentResolver().query(Account.CONTENT_URI, EmailContent.ID_PROJECTION,
                    selCluase, selArgs, null);
            if (null != cr && cr.moveToNext()) {
                // Column 0 of ID_PROJECTION is read as the account id.
                long accountId = cr.getLong(0);
                if (accountId == -1) {
                    return result;
                }

                Account account = Account.restoreAccountWithId(mContext, accountId);
                if (account == null) {
                    return result;
                }

                LogUtils.info("AttAccountConfigurationService", "account already exists");
                // Only the three requested flags come from the request; the last two options are
                // always passed as false.
                EmailServiceUtils.AccountSyncOption syncFeature = new EmailServiceUtils.AccountSyncOption(
                        synceEmail, synceCalendar, synceContact, false, false);
                EmailServiceUtils.setupAccountManagerAccount(mContext, account, syncFeature, null);
                sendResponse("success");
                result = true;
            }
        } finally {
            if (null != cr) {
                cr.close();
            }
        }
        return result;
    }

    /**
     * Checks if the request email address has an account in
     * Accounts_temp db
     *
     * @param context context used to query the provider
     * @param requestEmailAddress request email address
     */
    private boolean isAccountPresentAndYetTobeValidated(Context context,
            String requestEmailAddress) {
        // A null context or empty address counts as not present, so the request goes on to create
        // an account.
        if (context == null || TextUtils.isEmpty(requestEmailAddress)) {
            return false;
        }

        Cursor cursor = null;
        try {
            String[] projection = new String[]{"emailAddress"};
            cursor = context.getContentResolver().query(
                    ValidateAccountActivity.URI_ACCOUNTS_NOT_VALIDATED, projection, null, null,
                    null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String emailAddress = cursor.getString(0);
                    if (requestEmailAddress.equalsIgnoreCase(emailAddress)) {
                        return true;
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Saves the haccts sync information to email preference store
     *
     * @param context EMail AppContext
     * @param emailAddress Email ID
     * @param mailTobeSynced if Email sync needs to done
     * @param calendarTobeSynced if Calendar sync needs to be done
     * @param contactTobeSynced if Contact sync needs to be done
     */
    private void saveSyncInfoToPreferences(Context context, String emailAddress,
            boolean mailTobeSynced, boolean calendarTobeSynced, boolean contactTobeSynced) {
        if (context == null) {
            return;
        }
        // Each ternary either ORs in its bit or ORs syncValue with itself, which leaves it
        // unchanged. For example, mail and contacts on with calendar off gives 0x1, then 0x1, then
        // 0x101.
        int syncValue = 0;
        syncValue |= mailTobeSynced ? 0x1 : syncValue; // builds flag values
        syncValue |= calendarTobeSynced ? 0x10 : syncValue;
        syncValue |= contactTobeSynced ? 0x100 : syncValue;

        String accountPreferenceKey = "Account-" + emailAddress; // builds preference
                                                                 // key
        accountPreferenceKey = accountPreferenceKey.replaceAll("/", ""); // replaces all
                                                                         // / symbols
        SharedPreferences sharedPreferences = context.getSharedPreferences(accountPreferenceKey,
                Context.MODE_PRIVATE); // creates
                                       // instance
        SharedPreferences.Editor editor = sharedPreferences.edit(); // creates
                                                                    // instance
        editor.putInt("sync_info", syncValue);
        // apply writes to disk asynchronously, but later reads in this process see the new value
        // at once.
        editor.apply();
    }

    /**
     * Gets the haccts sync information from email preference store
     *
     * @param context EMail AppContext(email only)
     * @param emailAddress Email ID
     * @return sync flags for email, calendar and contacts
     */
    public static boolean[] getSyncInfoFromPreference(Context context, String emailAddress) {
        // Outside the carrier customization the default flow is used. Only the first
        // index (corresponding to mail) is set to true, the others stay false.
        boolean[] syncInfo = new boolean[3];
        if (!HwCustUtilityImpl.IS_ATT) {
            syncInfo[0] = true;
            return syncInfo;
        }
        // A missing context or address also falls back to mail-only sync.
        if (context == null || TextUtils.isEmpty(emailAddress)) {
            syncInfo[0] = true;
            return syncInfo;
        }
        String accountPreferenceKey = "Account-" + emailAddress; // builds preference
                                                                 // key
        accountPreferenceKey = accountPreferenceKey.replaceAll("/", ""); // replaces all
                                                                         // / symbols
        SharedPreferences sharedPreferences = context.getSharedPreferences(accountPreferenceKey,
                Context.MODE_PRIVATE); // creates
                                       // instance
        int syncValue = sharedPreferences.getInt("sync_info", 0);

        // A missing entry reads as 0 and yields all false; a stored 0x101 yields {true, false,
        // true}.
        if ((syncValue & 0x1) != 0) {
            syncInfo[0] = true;
        }
        if ((syncValue & 0x10) != 0) {
            syncInfo[1] = true;
        }
        if ((syncValue & 0x100) != 0) {
            syncInfo[2] = true;
        }

        // The flags are consumed: after the key is removed, a later call for the same address on
        // this carrier path returns all false.
        sharedPreferences.edit().remove("sync_info").apply();
        return syncInfo;
    }

    /**
     * Fills in the remaining account fields, commits the account through commitSettings and then
     * broadcasts "success". The account is stored unvalidated, and MailPrefs is told to validate
     * accounts on the next launch.
     */
    private void saveAccount(Bundle configInfo, Account account, String displayName,
            String reqEmailAddress, boolean isExchange) {
        // mFlags is changed directly before getFlags is read, so the 0x10 bit is part of
        // accountFlags and survives the setFlags call below.
        account.mFlags |= 0x10;
        int accountFlags = account.getFlags();
        // These extra bits apply only to Exchange accounts whose protocol version passes
        // isEx2007OrAbove.
        if (isExchange && HwUtils.isEx2007OrAbove(account.mProtocolVersion)) {
            accountFlags |= 0x1880;
        }

        if (isExchange) {
            accountFlags |= 0x100;
            // Exchange accounts get the -2 sync interval; every other type gets 60.
            account.setSyncInterval(-2);
        } else {
            account.setSyncInterval(60);
        }
        accountFlags |= 1;
        // The extra key is read as spelled; a request that omits it leaves the account
        // non-default.
        boolean isDefaultAccount = configInfo.getBoolean("isDeafult", false);
        account.setFlags(accountFlags);
        account.setDisplayName(displayName);
        account.setDefaultAccount(isDefaultAccount);
        account.setSenderName(displayName);
        account.setEmailAddress(reqEmailAddress);
        SignatureHelper.makeDefaultSignature(account, mContext);
        account.setSyncLookback(2);

        account.setIsValidated(false);
        MailPrefs.get(mContext).setNeedValidateAccountOnLaunch(true);

        AccountSettingsUtils.commitSettings(mContext, account);
        LogUtils.info("AttAccountConfigurationService", "add account to temp database success");
        sendResponse("success");
    }

    // config rece auth; false once "fail" has been sent
    private boolean configRecvAuth(Bundle configInfo, Account account, String reqEmailAddress,
            String password, boolean isExchange) {
        String incomingServer = configInfo.getString("incomingServer", null);
        int incomingSecurity = configInfo.getInt("incomingSecurityType", 0);
        int recvPort = configInfo.getInt("incomingServerPort", 0);

        // Without a port, the type picks one: "imap" gives 143, "pop3" gives 110, and any other
        // type, Exchange included, gives 443.
        if (recvPort == 0) {
            String accountType = configInfo.getString("accountType", null);
            if ("imap".equalsIgnoreCase(accountType)) {
                recvPort = 143;
            } else if ("pop3".equalsIgnoreCase(accountType)) {
                recvPort = 110;
            } else {
                recvPort = 443;
            }
        }
        // Although a default port has already been chosen, nothing is written to the account until
        // the server name is known.
        if (TextUtils.isEmpty(incomingServer)) {
            LogUtils.warn("AttAccountConfigurationService", "incoming server is empty");
            sendResponse("fail");
            return false;
        }
        // The default incomingSecurityType of 0 maps to 0.
        int serverSecurity = getServerSecurity(incomingSecurity);
        HostAuth hostAuth = null;
        hostAuth = account.getOrCreateHostAuthRecv(mContext);
        if (hostAuth == null) {
            LogUtils.warn("AttAccountConfigurationService", "recv auth is null!");
            sendResponse("fail");
            return false;
        }
        if (isExchange) {
            hostAuth.mProtocol = "eas";
        }
        String domain = configInfo.getString("domain", null);
        String username = configInfo.getString("username", null);
        // Exchange with a domain logs in with a login built from the domain and username. Every
        // other case, including Exchange without a domain, logs in with the email address.
        hostAuth.setLogin((isExchange && !TextUtils.isEmpty(domain)) ? HostAuth
                .constructLoginByDomainUser(domain, username) : reqEmailAddress, password);
        // For non-Exchange accounts the protocol is the accountType extra exactly as sent, letter
        // case included.
        String hostAuthProtocol = isExchange ? "eas" : configInfo.getString("accountType", null);
        hostAuth.setConnection(hostAuthProtocol,
                incomingServer, recvPort, serverSecurity);
        return true;
    }

    // false once "fail" has been sent
    private boolean configSendAuthIfNeeded(Bundle configInfo, Account account,
            String reqEmailAddress,
            String password, boolean isExchange) {
        String outgoingServer = configInfo.getString("outgoingServer", null);
        // Exchange accounts get no outgoing settings: the method returns true without requiring an
        // outgoing server or creating send settings.
        if (!isExchange) {
            if (TextUtils.isEmpty(outgoingServer)) {
                LogUtils.warn("AttAccountConfigurationService", "outgoing server is empty");
                sendResponse("fail");
                return false;
            }
            HostAuth hostAuth = null;
            hostAuth = account.getOrCreateHostAuthSend(mContext);
            if (hostAuth == null) {
                LogUtils.warn("AttAccountConfigurationService", "send auth is null!");
                sendResponse("fail");
                return false;
            }
            hostAuth.setLogin(reqEmailAddress, password);
            String hostAuthProtocol = "smtp";
            // A missing port defaults to 25 and a missing security type to 1, which
            // getServerSecurity maps to 1.
            int recvPort = configInfo.getInt("outgoingServerPort", 25);
            int outgoingSecurityType = configInfo.getInt("outgoingSecurityType", 1);
            int serverSecurity = getServerSecurity(outgoingSecurityType);
            hostAuth.setConnection(hostAuthProtocol,
                    outgoingServer, recvPort, serverSecurity);
        }
        return true;
    }

    /**
     * Checks the four required fields in order and reports only the first one that is null or
     * empty, broadcasting "fail" once for it.
     */
    private boolean checkAccountProperty(String accountType, String userName, String password,
            String reqEmailAddress) {

        if (TextUtils.isEmpty(accountType)) {
            LogUtils.warn("AttAccountConfigurationService", "account type invalid");
            sendResponse("fail");
            return false;
        }

        if (TextUtils.isEmpty(userName)) {
            LogUtils.warn("AttAccountConfigurationService", "username invalid");
            sendResponse("fail");
            return false;
        }

        if (TextUtils.isEmpty(password)) {
            LogUtils.warn("AttAccountConfigurationService", "password invalid");
            sendResponse("fail");
            return false;
        }

        if (TextUtils.isEmpty(reqEmailAddress)) {
            LogUtils.warn("AttAccountConfigurationService", "email address invalid");
            sendResponse("fail");
            return false;
        }

        return true;
    }

    /**
     * The fragment is created only to obtain a new account object from it in flow mode 0; it is
     * not added to any activity here.
     */
    private Account getAccount() {
        SetupDataFragment mSetupData = new SetupDataFragment();
        mSetupData.setFlowMode(0);
        return mSetupData.getAccount();
    }

    /**
     * Maps the provisioned security type to the HostAuth connection flags:
     * 1 SSL, 2 SSL accepting all certificates, 3 TLS, anything else none.
     *
     * @return int
     */
    private int getServerSecurity(int securityType) {
        int serverSecurity = 0;
        // Examples: the incoming default 0 returns 0, the outgoing default 1 returns 1, and type 2
        // returns 9.
        switch (securityType) {
            case 1:
                serverSecurity = 1;
                break;
            case 2:
                serverSecurity = 9;
                break;
            case 3:
                serverSecurity = 2;
                break;
            default:
                break;
        }
        return serverSecurity;
    }

}
