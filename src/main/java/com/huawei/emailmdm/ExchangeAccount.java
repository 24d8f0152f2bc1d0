/*
 * Models one MDM-pushed Exchange (EAS) account as a set of string fields, filled from a policy
 * Bundle, from JSON written by toJson, or through setters. Flags are kept as "1"/"0" strings, and
 * an empty string means the value was not configured. toAccount turns the fields into an email
 * Account with an "eas" HostAuth, then applies sync interval and lookback rules. updateSyncParams
 * applies the same sync rules to an existing Account. Two hasSameLoginParams overloads and equals
 * let callers decide whether a pushed policy differs from another policy or from a stored account.
 */
package com.huawei.emailmdm;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.android.email.EmailApplication;
import com.android.email.service.EmailServiceUtils;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.HostAuth;
import com.android.mail.utils.AccountUtils;
import com.huawei.email.utils.SignatureHelper;
import com.huawei.emailcommon.utility.HwUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Accounts of Exchange protocol supported by MDM.
 */
public class ExchangeAccount {
    /**
     * "1" means trust every server certificate: toAccount adds flag bit 8, and the Account-based
     * hasSameLoginParams compares it with shouldTrustAllServerCerts() turned into "1"/"0".
     */
    private String mAcceptAllCertificates;

    private String mDisplayName;

    private String mEasDomain;

    private String mEasUser;

    private String mEmailAddress;

    /**
     * Only "1" makes toAccount mark the account as default; any other value, including "", leaves
     * it non-default.
     */
    private String mIsDefault;

    /**
     * Calendar lookback code; setCalendarLookback uses it only when it parses to 1..5, otherwise
     * the lookback stays 1.
     */
    private String mPeriodCalendar;

    private String mProtocolVersion;

    private String mSenderName;

    private String mServerAddress;

    private String mServerPassword;

    private String mServerPathPrefix;

    private String mSignature;

    private String mSyncCalendar;

    private String mSyncContacts;

    private String mSyncTasks;

    private String mSyncNotes;

    /**
     * Applied only when it textually matches one of the intervals the email service lists for the
     * account's protocol.
     */
    private String mSyncInterval;

    /**
     * Mail lookback code; setSyncLookback uses it only when it parses to 1..6, otherwise the
     * lookback stays 3.
     */
    private String mSyncLookback;

    private String mUseSsl;

    private String mUseTls;

    /**
     * Stored as an "allowed" flag: "1" allowed, "0" forbidden, and "" is treated as allowed by
     * isScreenShotEnable.
     */
    private String mAllowScreenShot;

    private String mAllowHtml;

    private String mAllowForward;

    /**
     * Read from the Bundle key "MDMName"; it is serialized but takes no part in equals or either
     * hasSameLoginParams.
     */
    private String mFromComponentName;

    /**
     * The S/MIME fields are filled only by fromJson and the setters; the Bundle constructor leaves
     * them "".
     */
    private String mForceEnc;

    private String mForceSign;

    private String mSignAlias;

    private String mEncAlias;

    /**
     * Every field starts as "" rather than null, because constructLoginByDomainUser and
     * isPasswordEmpty call trim() on fields without a null check.
     */
    public ExchangeAccount() {
        mAcceptAllCertificates = "";
        mDisplayName = "";
        mEasDomain = "";
        mEasUser = "";
        mEmailAddress = "";
        mIsDefault = "";
        mPeriodCalendar = "";
        mProtocolVersion = "";

        mSenderName = "";
        mServerAddress = "";
        mServerPassword = "";
        mServerPathPrefix = "";
        mSignature = "";

        mSyncCalendar = "";
        mSyncContacts = "";
        mSyncTasks = "";
        mSyncNotes = "";
        mSyncInterval = "";
        mSyncLookback = "";
        mUseSsl = "";
        mUseTls = "";

        mAllowScreenShot = "";
        mAllowHtml = "";
        mAllowForward = "";

        mFromComponentName = "";

        // smime
        mForceEnc = "";
        mForceSign = "";
        mSignAlias = "";
        mEncAlias = "";
    }

    /**
     * Resets every field to "" first, so a null Bundle yields the same object as the no-argument
     * constructor, and each absent key leaves its field "".
     */
    public ExchangeAccount(Bundle mdmAccount) {
        mAcceptAllCertificates = "";
        mDisplayName = "";
        mEasDomain = "";
        mEasUser = "";
        mEmailAddress = "";
        mIsDefault = "";
        mPeriodCalendar = "";
        mProtocolVersion = "";

        mSenderName = "";
        mServerAddress = "";
        mServerPassword = "";
        mServerPathPrefix = "";
        mSignature = "";

        mSyncCalendar = "";
        mSyncContacts = "";
        mSyncTasks = "";
        mSyncNotes = "";
        mSyncInterval = "";
        mSyncLookback = "";
        mUseSsl = "";
        mUseTls = "";

        mAllowScreenShot = "";
        mAllowHtml = "";
        mAllowForward = "";

        mFromComponentName = "";

        // smime
        mForceEnc = "";
        mForceSign = "";
        mSignAlias = "";
        mEncAlias = "";
        // The S/MIME fields stay "" on both paths, because no Bundle key is read for them.
        if (null == mdmAccount) {
            return;
        }

        // Bundle.getString returns null for an absent key, so each read is done twice and null is
        // replaced by "" to keep fields non-null.
        mAcceptAllCertificates = null == mdmAccount.getString(
                "exchange_account_accept_all_certificates") ? ""
                : mdmAccount.getString("exchange_account_accept_all_certificates");
        mDisplayName = null == mdmAccount.getString("exchange_account_display_name")
                ? "" : mdmAccount.getString("exchange_account_display_name");
        mEasDomain = null == mdmAccount.getString("exchange_account_domain") ? "" : mdmAccount
                .getString("exchange_account_domain");
        mEasUser = null == mdmAccount.getString("exchange_account_user") ? "" : mdmAccount
                .getString("exchange_account_user");
        mEmailAddress = null == mdmAccount.getString("exchange_account_email_address") ? ""
                : mdmAccount.getString("exchange_account_email_address");
        mIsDefault = null == mdmAccount.getString("exchange_account_is_default") ? ""
                : mdmAccount.getString("exchange_account_is_default");
        mPeriodCalendar = null == mdmAccount.getString("exchange_account_period_calendar") ? ""
                : mdmAccount.getString("exchange_account_period_calendar");
        mProtocolVersion = null == mdmAccount.getString("exchange_account_protocol_version") ? ""
                : mdmAccount.getString("exchange_account_protocol_version");

        // The remaining keys are read in two helpers; initExchangeAccount in turn calls
        // initSyncOptions partway through, so all reads finish before the constructor returns.
        initExchangeAccount(mdmAccount);
    }

    /**
     * Reads the server, credential, sync and restriction keys, converting the Bundle's three
     * "disabled" flags into stored "allowed" flags.
     */
    private void initExchangeAccount(Bundle mdmAccount) {
        mSenderName = null == mdmAccount.getString("exchange_account_sender_name")
                ? "" : mdmAccount.getString("exchange_account_sender_name");
        mServerAddress = null == mdmAccount.getString("exchange_account_server_address")
                ? "" : mdmAccount.getString("exchange_account_server_address");
        mServerPassword = null == mdmAccount.getString("exchange_account_server_password")
                ? "" : mdmAccount.getString("exchange_account_server_password");
        mServerPathPrefix = null == mdmAccount.getString("exchange_account_server_path_prefix")
                ? "" : mdmAccount.getString("exchange_account_server_path_prefix");
        mSignature = null == mdmAccount.getString("exchange_account_signature")
                ? "" : mdmAccount.getString("exchange_account_signature");

        // Calendar, contacts, tasks and notes switches are filled here, before interval and
        // lookback; no field depends on another, so this order has no effect on the values.
        initSyncOptions(mdmAccount);

        mSyncInterval = null == mdmAccount.getString("exchange_account_sync_interval") ? ""
                : mdmAccount.getString("exchange_account_sync_interval");
        mSyncLookback = null == mdmAccount.getString("exchange_account_sync_lookback") ? ""
                : mdmAccount.getString("exchange_account_sync_lookback");
        mUseSsl = null == mdmAccount.getString("exchange_account_use_ssl") ? ""
                : mdmAccount.getString("exchange_account_use_ssl");
        mUseTls = null == mdmAccount.getString("exchange_account_use_tsl") ? ""
                : mdmAccount.getString("exchange_account_use_tsl");

        // The bundle carries "disabled" flags; the fields store "allowed" flags.
        mAllowScreenShot = "1"
                .equals(mdmAccount.getString("exchange_account_screenshot_disabled")) ? "0"
                : "1";
        // Only the exact value "1" counts as disabled; for example an absent key or "0" both store
        // "1" (allowed).
        mAllowHtml = "1".equals(mdmAccount
                .getString("exchange_account_display_html_disabled")) ? "0"
                : "1";
        mAllowForward = "1".equals(mdmAccount
                .getString("exchange_account_forward_email_disabled"))
                ? "0" : "1";
        // Missing names become "", so getFromComponentName never returns null for a Bundle-built
        // account.
        mFromComponentName = null == mdmAccount.getString("MDMName")
                ? "" : mdmAccount.getString("MDMName");
    }

    private void initSyncOptions(Bundle mdmAccount) {
        mSyncCalendar = null == mdmAccount.getString("exchange_account_sync_calendar") ? ""
                : mdmAccount.getString("exchange_account_sync_calendar");
        mSyncContacts = null == mdmAccount.getString("exchange_account_sync_contacts") ? ""
                : mdmAccount.getString("exchange_account_sync_contacts");
        mSyncTasks = null == mdmAccount.getString("exchange_account_sync_tasks") ? ""
                : mdmAccount.getString("exchange_account_sync_tasks");
        mSyncNotes = null == mdmAccount.getString("exchange_account_sync_notes") ? ""
                : mdmAccount.getString("exchange_account_sync_notes");
    }

    /**
     * Rebuilds an account from toJson output, reading every field with JSONObject.getString, which
     * throws when a key is missing.
     */
    public static ExchangeAccount fromJson(String jsonBlob) {
        ExchangeAccount account = new ExchangeAccount();
        JSONObject json;
        try {
            // An unparsable blob throws here before any field is set, so the returned account
            // equals a freshly constructed one.
            json = new JSONObject(jsonBlob);
            account.mAcceptAllCertificates = json.getString("mAcceptAllCertificates");
            account.mDisplayName = json.getString("mDisplayName");
            account.mEasDomain = json.getString("mEasDomain");
            account.mEasUser = json.getString("mEasUser");
            account.mEmailAddress = json.getString("mEmailAddress");

            account.mIsDefault = json.getString("mIsDefault");
            account.mPeriodCalendar = json.getString("mPeriodCalendar");
            account.mProtocolVersion = json.getString("mProtocolVersion");
            account.mSenderName = json.getString("mSenderName");
            account.mServerAddress = json.getString("mServerAddress");
            account.mServerPassword = json.getString("mServerPassword");

            account.mServerPathPrefix = json.getString("mServerPathPrefix");
            account.mSignature = json.getString("mSignature");
            account.mSyncCalendar = json.getString("mSyncCalendar");
            account.mSyncContacts = json.getString("mSyncContacts");
            account.mSyncTasks = json.getString("mSyncTasks");
            account.mSyncNotes = json.getString("mSyncNotes");
            account.mSyncInterval = json.getString("mSyncInterval");
            account.mSyncLookback = json.getString("mSyncLookback");
            account.mUseSsl = json.getString("mUseSsl");
            account.mUseTls = json.getString("mUseTls");

            account.mAllowScreenShot = json.getString("mAllowScreenShot");
            account.mAllowHtml = json.getString("mAllowHtml");
            account.mAllowForward = json.getString("mAllowForward");

            account.mFromComponentName = json.getString("mFromComponentName");

            // S/MIME
            account.mForceEnc = json.getString("ForceSmimeEncryption");
            // The S/MIME JSON keys differ from the field names, and they must stay identical to
            // the keys toJson writes or round trips will fail.
            account.mForceSign = json.getString("ForceSmimeSign");
            account.mSignAlias = json.getString("ForceSignAlias");
            account.mEncAlias = json.getString("ForceEncSign");
        } catch (JSONException exp) {
            // Fields assigned before the failing key keep their JSON values and later ones stay
            // ""; for example, a blob lacking "mSyncNotes" loses that field and every field read
            // after it.
            LogUtils.warn("HwEmailMDM->ExchangeAccount->", "Exception while deserializing ExchangeAccount");
        }
        // Never returns null; callers get a possibly partly filled account after any parse
        // failure.
        return account;
    }

    @Override
    public String toString() {
        // Personal and credential fields pass through HwUtils.convertAddress before being printed,
        // while the flag and number fields are printed as stored.
        return "ExchangeAccount{" + "mAcceptAllCertificates=" + mAcceptAllCertificates
                + ", mDisplayName='" + HwUtils.convertAddress(mDisplayName) + '\'' + ", mEasDomain='"
                + HwUtils.convertAddress(mEasDomain) + '\'' + ", mEasUser='"
                + HwUtils.convertAddress(mEasUser) + '\'' + ", mEmailAddress='"
                + HwUtils.convertAddress(mEmailAddress) + '\'' + ", mIsDefault=" + mIsDefault
                + ", mPeriodCalendar=" + mPeriodCalendar + ", mProtocolVersion='" + mProtocolVersion
                + '\'' + ", mSenderName='" + HwUtils.convertAddress(mSenderName) + '\''
                + ", mServerAddress='" + HwUtils.convertAddress(mServerAddress) + '\''
                + ", mServerPassword='" + HwUtils.convertAddress(mServerPassword) + '\''
                + ", mServerPathPrefix='" + HwUtils.convertAddress(mServerPathPrefix) + '\''
                + ", mSignature='" + HwUtils.convertAddress(mSignature) + '\'' + ", mSyncCalendar="
                + mSyncCalendar + ", mSyncContacts=" + mSyncContacts + ", mSyncTasks=" + mSyncTasks
                + ", mSyncNotes=" + mSyncNotes + ", mSyncInterval=" + mSyncInterval
                + ", mSyncLookback=" + mSyncLookback + ", mUseSsl=" + mUseSsl + ", mUseTls="
                + mUseTls + ", mAllowScreenShot=" + mAllowScreenShot + ", mAllowHtml=" + mAllowHtml
                + ", mAllowForward=" + mAllowForward + ", mFromComponentName="
                + HwUtils.convertAddress(mFromComponentName) + ", mForceEnc=" + mForceEnc
                + ", mForceSign=" + mForceSign + ", mSignAlias='"
                + HwUtils.convertAddress(mSignAlias) + '\'' + ", mEncAlias='"
                + HwUtils.convertAddress(mEncAlias) + '\'' + '}';
    }

    @Override
    public boolean equals(Object other) {
        // Subclasses pass the instanceof test, so a subclass instance can compare equal to a plain
        // ExchangeAccount.
        if (other == null || !(other instanceof ExchangeAccount)) {
            LogUtils.info("HwEmailMDM->ExchangeAccount->", "exchange not equal because class");
            return false;
        }
        ExchangeAccount account = (ExchangeAccount) other;

        // Compares every field except mFromComponentName with TextUtils.equals, which also treats
        // two nulls as equal; accounts pushed by different components can therefore be equal.
        return TextUtils.equals(mAcceptAllCertificates, account.mAcceptAllCertificates)
                && TextUtils.equals(mDisplayName, account.mDisplayName)
                && TextUtils.equals(mEasDomain, account.mEasDomain)
                && TextUtils.equals(mEasUser, account.mEasUser)
                && TextUtils.equals(mEmailAddress, account.mEmailAddress)
                && TextUtils.equals(mIsDefault, account.mIsDefault)
                && TextUtils.equals(mPeriodCalendar, account.mPeriodCalendar)
                && TextUtils.equals(mProtocolVersion, account.mProtocolVersion)
                && TextUtils.equals(mSenderName, account.mSenderName)
                && TextUtils.equals(mServerAddress, account.mServerAddress)
                && TextUtils.equals(mServerPassword, account.mServerPassword)
                && TextUtils.equals(mServerPathPrefix, account.mServerPathPrefix)
                && TextUtils.equals(mSignature, account.mSignature)
                && TextUtils.equals(mSyncCalendar, account.mSyncCalendar)
                && TextUtils.equals(mSyncContacts, account.mSyncContacts)
                && TextUtils.equals(mSyncTasks, account.mSyncTasks)
                && TextUtils.equals(mSyncNotes, account.mSyncNotes)
                && TextUtils.equals(mSyncInterval, account.mSyncInterval)
                && TextUtils.equals(mSyncLookback, account.mSyncLookback)
                && TextUtils.equals(mUseSsl, account.mUseSsl)
                && TextUtils.equals(mUseTls, account.mUseTls)
                && TextUtils.equals(mAllowScreenShot, account.mAllowScreenShot)
                && TextUtils.equals(mAllowHtml, account.mAllowHtml)
                && TextUtils.equals(mAllowForward, account.mAllowForward)
                && TextUtils.equals(mSignAlias, account.mSignAlias)
                && TextUtils.equals(mEncAlias, account.mEncAlias)
                && TextUtils.equals(mForceEnc, account.mForceEnc)
                && TextUtils.equals(mForceSign, account.mForceSign);
    }

    @Override
    public int hashCode() {
        // Equal accounts always have equal mEmailAddress values, so hashing on the address alone
        // stays consistent with equals.
        return mEmailAddress.hashCode();
    }

    /**
     * Writes every field under the key fromJson expects, replacing null with "" so that fromJson's
     * getString always finds a string.
     */
    public String toJson() {
        JSONObject json = new JSONObject();

        try {
            json.put(
                    "mAcceptAllCertificates",
                    null == mAcceptAllCertificates ? "" : mAcceptAllCertificates);
            json.put("mDisplayName", null == mDisplayName ? "" : mDisplayName);
            json.put("mEasDomain", null == mEasDomain ? "" : mEasDomain);
            json.put("mEasUser", null == mEasUser ? "" : mEasUser);
            json.put("mEmailAddress", null == mEmailAddress ? "" : mEmailAddress);

            json.put("mIsDefault", null == mIsDefault ? "" : mIsDefault);
            json.put("mPeriodCalendar", null == mPeriodCalendar ? "" : mPeriodCalendar);
            json.put("mProtocolVersion", null == mProtocolVersion ? "" : mProtocolVersion);
            json.put("mSenderName", null == mSenderName ? "" : mSenderName);
            json.put("mServerAddress", null == mServerAddress ? "" : mServerAddress);
            json.put("mServerPassword", null == mServerPassword ? "" : mServerPassword);

            json.put("mServerPathPrefix", null == mServerPathPrefix ? "" : mServerPathPrefix);
            json.put("mSignature", null == mSignature ? "" : mSignature);
            // The rest of the keys, including the S/MIME ones, are written by
            // initSyncOptionsForJson inside the same try block, so a failure there is caught here
            // too.
            json.put("mSyncInterval", null == mSyncInterval ? "" : mSyncInterval);

            initSyncOptionsForJson(json);
        } catch (JSONException exp) {
            LogUtils.warn("HwEmailMDM->ExchangeAccount->", "Exception while serializing ExchangeAccount");
        }
        // On a JSONException the keys written before the failure are still returned, and a later
        // fromJson of that text will stop at the first missing key.
        return json.toString();
    }

    /**
     * Puts the remaining fields into the caller's JSONObject, leaving the caller to handle
     * JSONException.
     */
    private void initSyncOptionsForJson(JSONObject json) throws JSONException {
        json.put("mSyncLookback", null == mSyncLookback ? "" : mSyncLookback);
        json.put("mUseSsl", null == mUseSsl ? "" : mUseSsl);
        json.put("mUseTls", null == mUseTls ? "" : mUseTls);

        json.put("mAllowScreenShot", null == mAllowScreenShot ? "" : mAllowScreenShot);
        json.put("mAllowHtml", null == mAllowHtml ? "" : mAllowHtml);
        json.put("mAllowForward", null == mAllowForward ? "" : mAllowForward);

        json.put("mFromComponentName", null == mFromComponentName ? "" : mFromComponentName);

        // S/MIME
        json.put("ForceSmimeEncryption", null == mForceEnc ? "" : mForceEnc);
        json.put("ForceSmimeSign", null == mForceSign ? "" : mForceSign);
        json.put("ForceSignAlias", null == mSignAlias ? "" : mSignAlias);
        json.put("ForceEncSign", null == mEncAlias ? "" : mEncAlias);

        json.put("mSyncCalendar", null == mSyncCalendar ? "" : mSyncCalendar);
        json.put("mSyncContacts", null == mSyncContacts ? "" : mSyncContacts);
        json.put("mSyncTasks", null == mSyncTasks ? "" : mSyncTasks);
        json.put("mSyncNotes", null == mSyncNotes ? "" : mSyncNotes);
    }

    /**
     * Compare the login parameters of two exchange.
     *
     * @param otherAccount the account to be compared with this exchange account.
     * @return <ul>
     *         <li><code>true</code> if have the same domain, user name, server address, password,
     *         certification, etc and <code>false</code> otherwise.</li>
     *         </ul>
     */
    public boolean hasSameLoginParams(ExchangeAccount otherAccount) {
        // A null account never matches, and the same instance always matches without any field
        // comparison.
        if (otherAccount == null) {
            return false;
        }
        if (otherAccount == this) {
            return true;
        }

        // Only the connection and credential fields are compared; display name, signature and sync
        // settings may differ while login parameters still match.
        return TextUtils.equals(mAcceptAllCertificates, otherAccount.mAcceptAllCertificates)
                && TextUtils.equals(mEasDomain, otherAccount.mEasDomain)
                && TextUtils.equals(mEasUser, otherAccount.mEasUser)
                && TextUtils.equals(mEmailAddress, otherAccount.mEmailAddress)
                && TextUtils.equals(mServerAddress, otherAccount.mServerAddress)
                && TextUtils.equals(mServerPassword, otherAccount.mServerPassword)
                && TextUtils.equals(mServerPathPrefix, otherAccount.mServerPathPrefix)
                && TextUtils.equals(mUseSsl, otherAccount.mUseSsl)
                && TextUtils.equals(mUseTls, otherAccount.mUseTls);
    }

    /**
     * Checks this policy against a stored Account and its incoming HostAuth, stopping at the first
     * mismatch and logging which field caused it. Boolean HostAuth settings are first turned into
     * "1"/"0" strings so they can be compared with the string flags. Unlike the other overload,
     * mServerPathPrefix is not compared here.
     */
    public boolean hasSameLoginParams(Account existsAcc, Context context) {
        LogUtils.debug("HwEmailMDM->ExchangeAccount->", "exist account = " + existsAcc.toString());
        // getOrCreateHostAuthRecv is given the Context so the account's stored incoming host
        // settings are the ones compared.
        HostAuth existHostAuthRecv = existsAcc.getOrCreateHostAuthRecv(context);
        LogUtils.debug("HwEmailMDM->ExchangeAccount->",
                "exist accountHostAuthRecv = " + existHostAuthRecv.toString());
        // A stored account that trusts all certificates yields "1", which matches a policy whose
        // mAcceptAllCertificates is "1".
        String inComingTrustAllServer = existHostAuthRecv.shouldTrustAllServerCerts()
                ? "1" : "0";
        if (!MdmUtils.equals(mAcceptAllCertificates, inComingTrustAllServer)) {
            LogUtils.debug("HwEmailMDM->ExchangeAccount->",
                    "easaccount dont same beacuse inComingTrustAllServer");
            return false;
        }

        if (!MdmUtils.equals(mEasDomain, existHostAuthRecv.mDomain)) {
            LogUtils.debug("HwEmailMDM->ExchangeAccount->", "easaccount dont same beacuse mEasDomain");
            return false;
        }

        // The stored login must equal the domain-qualified login that toAccount builds from
        // mEasUser, or from the email address when mEasUser is empty.
        if (!MdmUtils.equals(constructLoginByDomainUser(), existHostAuthRecv.mLogin)) {
            LogUtils.debug("HwEmailMDM->ExchangeAccount->", TextUtils.isEmpty(mEasUser)
                    ? "easaccount dont same beacuse mEasUser ==null" : "easaccount dont same beacuse mEasUser");
            return false;
        }

        // The address is compared with the Account's own field, not with the HostAuth login, which
        // is compared just above.
        if (!MdmUtils.equals(mEmailAddress, existsAcc.mEmailAddress)) {
            LogUtils.debug("HwEmailMDM->ExchangeAccount->", "easaccount dont same beacuse mEmailAddress");
            return false;
        }

        if (!MdmUtils.equals(mServerAddress, existHostAuthRecv.mAddress)) {
            LogUtils.debug("HwEmailMDM->ExchangeAccount->", "easaccount dont same beacuse mServerAddress");
            return false;
        }

        if (!MdmUtils.equals(mServerPassword, existHostAuthRecv.mPassword)) {
            LogUtils.debug("HwEmailMDM->ExchangeAccount->", "easaccount dont same beacuse mServerPassword");
            return false;
        }

        // shouldUseSsl() is turned into "1"/"0" because mUseSsl holds a string flag.
        String inComingSSl = existHostAuthRecv.shouldUseSsl() ? "1"
                : "0";
        if (!MdmUtils.equals(mUseSsl, inComingSSl)) {
            LogUtils.debug("HwEmailMDM->ExchangeAccount->", "easaccount dont same beacuse mUseSsl");
            return false;
        }

        // Bit 2 of the host auth flags marks TLS.
        String inComingUseTls = (existHostAuthRecv.mFlags & HostAuth.FLAG_TLS)
                == 0 ? "0" : "1";
        if (!MdmUtils.equals(mUseTls, inComingUseTls)) {
            LogUtils.debug("HwEmailMDM->ExchangeAccount->", "easaccount dont same beacuse useTls");
            return false;
        }
        // Reached only when trust mode, domain, login, address, server, password, SSL and TLS all
        // match.
        return true;
    }

    /**
     * Builds a new, unsaved Account: names and signature first, then the HostAuth connection, and
     * only then the sync values, which depend on the account's protocol.
     */
    public Account toAccount() {
        Account account = new Account();
        account.setEmailAddress(mEmailAddress);
        setDisplayName(account);
        setSenderName(account);
        setSignature(account);

        int port;
        int flag;
        // SSL wins when both mUseSsl and mUseTls are "1": each secure case uses port 443 with flag
        // 1 or 3, and anything else uses port 80 with flag 0.
        if ("1".equals(mUseSsl)) {
            LogUtils.info("HwEmailMDM->ExchangeAccount->", "use ssl.");
            port = 443;
            flag = 1;
        } else if ("1".equals(mUseTls)) {
            LogUtils.info("HwEmailMDM->ExchangeAccount->", "use tls.");
            port = 443;
            flag = 3;
        } else {
            port = 80;
            flag = 0;
        }

        // Trust all server certificates.
        if ("1".equals(mAcceptAllCertificates)) {
            // The bit is ORed in, so it can combine with any branch; for example, TLS plus
            // trust-all gives 3 | 8 = 11.
            flag |= 8;
        }

        HostAuth hostAuth = new HostAuth();
        // The login is the same string that the Account-based hasSameLoginParams later compares
        // with the stored HostAuth login.
        String login = constructLoginByDomainUser();
        LogUtils.info(
                "HwEmailMDM->ExchangeAccount->",
                "eas toAccount login: " + HwUtils.convertAddress(login));
        hostAuth.setLogin(login, mServerPassword);
        // The protocol, server address, port and flags chosen above all go on the one incoming
        // HostAuth; no outgoing HostAuth is set.
        hostAuth.setConnection("eas", mServerAddress, port, flag);
        hostAuth.mDomain = mEasDomain;

        // Sync settings are applied after the HostAuth is attached, so setSyncInterval's protocol
        // lookup runs on an account that already has its eas connection.
        account.mHostAuthRecv = hostAuth;
        setSyncInterval(account);
        setSyncLookback(account);
        setCalendarLookback(account);
        // setDefaultAccount receives true only for the exact string "1".
        account.setDefaultAccount("1".equals(mIsDefault));
        return account;
    }

    private String constructLoginByDomainUser() {
        String eas = TextUtils.isEmpty(mEasUser.trim()) ? mEmailAddress : mEasUser;
        eas = eas.trim();
        String loginCond = new StringBuffer().append(mEasDomain.trim()).append("\\").append(eas).toString();
        // A blank domain, including one made only of spaces (trimmed to ""), leaves a leading
        // backslash, which is removed so the login is just the user.
        if (loginCond.startsWith("\\")) {
            loginCond = loginCond.substring("\\".length());
        }
        return loginCond;
    }

    /**
     * An empty sender name falls back to the full email address with no length cap, while a
     * configured name goes through MdmUtils.getStringInMaxLenth.
     */
    private void setSenderName(Account account) {
        if (account == null) {
            LogUtils.warn("HwEmailMDM->ExchangeAccount->", "setSignature->account is null, return!");
            return;
        }
        if (!TextUtils.isEmpty(mSenderName)) {
            account.setSenderName(MdmUtils.getStringInMaxLenth(mSenderName));
        } else {
            account.setSenderName(mEmailAddress);
        }
    }

    /**
     * An empty configured signature is replaced by the default signature from SignatureHelper for
     * the active EmailApplication instance, not left blank.
     */
    private void setSignature(Account account) {
        if (account == null) {
            LogUtils.warn("HwEmailMDM->ExchangeAccount->", "setSignature->account is null, return!");
            return;
        }
        if (!TextUtils.isEmpty(mSignature)) {
            account.setSignature(MdmUtils.getStringInMaxLenth(mSignature));
        } else {
            account.setSignature(SignatureHelper.getEmailDefaultSignature(EmailApplication.getActiveInstance()));
        }
    }

    /**
     * Both the configured name and the email-address fallback pass through
     * MdmUtils.getStringInMaxLenth.
     */
    private void setDisplayName(Account account) {
        if (account == null) {
            LogUtils.warn(
                    "HwEmailMDM->ExchangeAccount->", "setDisplayName->account is null, return!");
            return;
        }
        if (TextUtils.isEmpty(mDisplayName)) {
            account.setDisplayName(MdmUtils.getStringInMaxLenth(mEmailAddress));
        } else {
            account.setDisplayName(MdmUtils.getStringInMaxLenth(mDisplayName));
        }
    }

    /**
     * Update the config of sync parameters.
     *
     * @param account Account of corresponding exchange
     */
    public void updateSyncParams(Account account) {
        if (account == null) {
            LogUtils.warn("HwEmailMDM->ExchangeAccount->", "updateSyncParams->account is null, return!");
            return;
        }
        LogUtils.info("HwEmailMDM->ExchangeAccount->", "updateSyncParams start.");
        // The same three setters as at the end of toAccount, so a stored account ends up with the
        // sync values a freshly built one would have.
        setSyncInterval(account);
        setSyncLookback(account);
        setCalendarLookback(account);
    }

    /**
     * Sets the default 1 before parsing, so every rejected value leaves the default in place,
     * whether out of range or not a number.
     */
    private void setCalendarLookback(Account account) {
        if (account == null) {
            LogUtils.warn(
                    "HwEmailMDM->ExchangeAccount->", "setCalendarLookback->account is null, return!");
            return;
        }
        // Default calendar lookback
        account.setCalendarLookback(1);
        int syncCalendarLookback = -1;

        try {
            syncCalendarLookback = Integer.parseInt(mPeriodCalendar);
            LogUtils.debug(
                    "HwEmailMDM->ExchangeAccount->",
                    "setSyncLookback->config syncCalendarLookback: " + syncCalendarLookback);
            // Accepts 1..5 only; for example "3" is applied, while "0" or "9" keep 1. An empty
            // mPeriodCalendar throws NumberFormatException and also keeps 1.
            if (syncCalendarLookback >= 1
                && syncCalendarLookback <= 5) {
                account.setCalendarLookback(syncCalendarLookback);
            }
        } catch (NumberFormatException e) {
            // Resetting to 1 here repeats the value already set before the try, so the result is
            // the same whether or not it runs.
            LogUtils.warn("HwEmailMDM->ExchangeAccount->",
                    "setCalendarLookback->NumberFormatException e: " + e.getMessage());
            // Fall back to the default calendar lookback
            account.setCalendarLookback(1);
        }
    }

    /**
     * Same pattern as setCalendarLookback, with default 3 and an accepted range of 1..6.
     */
    private void setSyncLookback(Account account) {
        if (account == null) {
            LogUtils.warn("HwEmailMDM->ExchangeAccount->", "setSyncLookback->account is null, return!");
            return;
        }
        // Default sync lookback
        account.setSyncLookback(3);
        int syncLookback = -1;

        try {
            syncLookback = Integer.parseInt(mSyncLookback);
            LogUtils.debug(
                    "HwEmailMDM->ExchangeAccount->",
                    "setSyncLookback->config syncLookback: " + syncLookback);
            // For example "6" is applied, while "7" or "" leave 3.
            if (syncLookback >= 1 && syncLookback <= 6) {
                account.setSyncLookback(syncLookback);
            }
        } catch (NumberFormatException e) {
            LogUtils.warn("HwEmailMDM->ExchangeAccount->", "setSyncLookback->NumberFormatException.");
            // Fall back to the default sync lookback
            account.setSyncLookback(3);
        }
    }

    /**
     * Starts from the service's default interval, then replaces it with mSyncInterval only when
     * that string exactly matches one of the service's listed intervals.
     */
    private void setSyncInterval(Account account) {
        if (account == null) {
            LogUtils.warn("HwEmailMDM->ExchangeAccount->", "setSyncInterval->account is null, return!");
            return;
        }
        // The protocol is read from the Account itself, so the lookup depends on the HostAuth
        // already set on it.
        String protocol = account.getProtocolEx(EmailApplication.getActiveInstance());
        LogUtils.debug("HwEmailMDM->ExchangeAccount->", "setSyncInterval->protocol: " + protocol);
        EmailServiceUtils.EmailServiceInfo info = EmailServiceUtils.getServiceInfo(
                EmailApplication.getActiveInstance(), protocol);
        // When the protocol's service info or its interval list is missing, the interval becomes
        // 15 and mSyncInterval is ignored.
        if (info == null || info.syncIntervals == null) {
            LogUtils.warn(
                    "HwEmailMDM->ExchangeAccount->", "EmailServiceUtils.EmailServiceInfo for Exchange is null!");
            // Default sync interval for Exchange.
            account.setSyncInterval(15);
            return;
        }
        LogUtils.debug(
                "HwEmailMDM->ExchangeAccount->",
                "setSyncInterval-> set default syncInterval: " + info.defaultSyncInterval);
        // This default stays when mSyncInterval is "" or matches no listed value; for example a
        // policy value of "7" that is not listed keeps the default.
        account.setSyncInterval(info.defaultSyncInterval);

        try {
            // Returns at the first match; a listed value that does not parse as an int is caught
            // below, leaving the default set above.
            for (CharSequence interval : info.syncIntervals) {
                if (interval.equals(mSyncInterval)) {
                    LogUtils.debug(
                            "HwEmailMDM->ExchangeAccount->",
                            "setSyncInterval->config syncInterval: " + mSyncInterval);
                    account.setSyncInterval(Integer.parseInt(mSyncInterval));
                    return;
                }
            }
        } catch (NumberFormatException e) {
            LogUtils.warn("HwEmailMDM->ExchangeAccount->", "setSyncInterval->NumberFormatException.");
        }
    }

    /**
     * Empty means sync on by default; "1" and "2" also enable it, and any other value, such as
     * "0", disables it.
     */
    public boolean isSyncCalendar() {
        return TextUtils.isEmpty(mSyncCalendar)
                || String.valueOf(1).equals(mSyncCalendar)
                || String.valueOf(2).equals(mSyncCalendar);
    }

    public boolean isSyncContacts() {
        return TextUtils.isEmpty(mSyncContacts)
                || String.valueOf(1).equals(mSyncContacts)
                || String.valueOf(2).equals(mSyncContacts);
    }

    /**
     * QQ addresses never sync notes, whatever mSyncNotes says; otherwise it follows the same rule
     * as calendar and contacts.
     */
    public boolean isSyncNotes() {
        if (AccountUtils.isQqSuffix(mEmailAddress)) {
            return false;
        }
        if (!TextUtils.isEmpty(mSyncNotes)) {
            return String.valueOf(1).equals(mSyncNotes)
                    || String.valueOf(2).equals(mSyncNotes);
        }
        return true;
    }

    public boolean isSyncTasks() {
        if (AccountUtils.isQqSuffix(mEmailAddress)) {
            return false;
        }
        if (!TextUtils.isEmpty(mSyncTasks)) {
            return String.valueOf(1).equals(mSyncTasks)
                    || String.valueOf(2).equals(mSyncTasks);
        }
        return true;
    }

    /**
     * Get the option of calendar sync.
     *
     * @return calendar sync option
     */
    public int getCalendarSyncValue() {
        // default phone type value
        int calendarSyncValue = 1;
        // An empty value keeps 1, and a non-empty one is parsed by HwUtils.parseInt with 1 as the
        // fallback.
        if (!TextUtils.isEmpty(mSyncCalendar)) {
            calendarSyncValue = HwUtils.parseInt(
                    mSyncCalendar, 1);
        }
        return calendarSyncValue;
    }

    /**
     * Get the option of contacts sync.
     *
     * @return contacts sync option
     */
    public int getContactsSyncValue() {
        // default phone type value
        int contactsSyncValue = 1;
        if (!TextUtils.isEmpty(mSyncContacts)) {
            contactsSyncValue = HwUtils
                    .parseInt(mSyncContacts, 1);
        }
        return contactsSyncValue;
    }

    /**
     * Whether allow to display the content in HTML format or not.
     *
     * @return <ul>
     *         <li><code>true</code> if allow to display the content in html format and
     *         <code>false</code> otherwise.</li>
     *         </ul>
     */
    public boolean isDisplayHtmlEnable() {
        // Empty counts as allowed, so accounts built by the no-argument constructor permit HTML;
        // only "1" allows it once a value is set.
        if (!TextUtils.isEmpty(mAllowHtml)) {
            return "1".equals(mAllowHtml);
        }
        return true;
    }

    /**
     * Whether allow to forward mail or not.
     *
     * @return <ul>
     *         <li><code>true</code> if allow to forward mail and
     *         <code>false</code> otherwise.</li>
     *         </ul>
     */
    public boolean isForwardEmailEnable() {
        if (!TextUtils.isEmpty(mAllowForward)) {
            return "1".equals(mAllowForward);
        }
        return true;
    }

    /**
     * Whether allow to take printscreen or not.
     *
     * @return <ul>
     *         <li><code>true</code> if allow to take screenshot and
     *         <code>false</code> otherwise.</li>
     *         </ul>
     */
    public boolean isScreenShotEnable() {
        if (!TextUtils.isEmpty(mAllowScreenShot)) {
            return "1".equals(mAllowScreenShot);
        }
        return true;
    }

    /**
     * whether server password is empty or not.
     *
     * @return <ul>
     *         <li><code>true</code> server password is empty and
     *         <code>false</code> otherwise.</li>
     *         </ul>
     */
    public boolean isPasswordEmpty() {
        // A password made only of spaces counts as empty.
        return TextUtils.isEmpty(mServerPassword.trim());
    }

    public String getDisplayName() {
        return  mDisplayName;
    }

    public String getEasUser() {
        return mEasUser;
    }

    public void setEasUser(String easUser) {
        mEasUser = easUser;
    }

    public String getEmailAddress() {
        return  mEmailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        mEmailAddress = emailAddress;
    }

    public String isDefault() {
        return  mIsDefault;
    }

    public String getSenderName() {
        return  mSenderName;
    }

    public String getServerPassword() {
        return  mServerPassword;
    }

    public void setServerPassword(String password) {
        mServerPassword = password;
    }

    public String getSignature() {
        return  mSignature;
    }

    /**
     * Returns the name of the managed application from which the profile was generated.
     */
    public String getFromComponentName() {
        return mFromComponentName;
    }

    /**
     * Returns the raw stored flag string, not a boolean, despite the "is" prefix.
     */
    public String isForceEnc() {
        return  mForceEnc;
    }

    public void setForceEnc(String ForceEnc) {
        this.mForceEnc = ForceEnc;
    }

    public String isForceSign() {
        return  mForceSign;
    }

    public void setForceSign(String ForceSign) {
        this.mForceSign = ForceSign;
    }

    public String getSignAlias() {
        return  mSignAlias;
    }

    public void setSignAlias(String signAlias) {
        this.mSignAlias = signAlias;
    }

    public String getEncAlias() {
        return  mEncAlias;
    }

    public void setEncAlias(String encAlias) {
        this.mEncAlias = encAlias;
    }

    /**
     * Holds no members and has a private constructor, so it cannot be instantiated.
     */
    private static final class EasAccountColumns {
        private EasAccountColumns() {
        }
    }
}
