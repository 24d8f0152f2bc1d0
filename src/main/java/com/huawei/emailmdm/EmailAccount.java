/*
 * Holds an email account pushed by a device-management policy as a flat set of strings, and turns
 * it into the mail app's Account with a receive and a send HostAuth record. The Bundle constructor
 * reads the policy keys, toJson and fromJson round-trip the same 22 fields under keys named after
 * the fields, and equals compares all of them. The two hasSameLoginParams overloads decide whether
 * server settings match, either against another EmailAccount or against a stored Account whose
 * HostAuth booleans are turned back into "1"/"0" strings. toAccount does the reverse encoding, so
 * the flag strings and the slash on the path prefix must stay in step between toAccount and
 * hasSameIncomingParams.
 */
package com.huawei.emailmdm;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.android.email.EmailApplication;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.HostAuth;
import com.huawei.email.utils.SignatureHelper;
import com.huawei.emailcommon.utility.HwUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field is a String that starts as "" in both constructors; booleans use "1" for on, and
 * numbers such as ports stay as text until toAccount parses them.
 */
public class EmailAccount {
    /**
     * Read from the bundle key "MDMName" and returned by getFromComponentName; it takes part in
     * equals and JSON but not in hasSameLoginParams.
     */
    private String mFromComponentName;

    private String mEmailAddress;

    private String mSenderName;

    private String mSignature;

    /**
     * Only the exact value "1" makes toAccount mark the built Account as the default one; any
     * other text, including "", leaves it non-default.
     */
    private String mIsDefault;

    private String mInComingProtocol;

    private String mInComingServerAddress;

    /**
     * Kept without a leading slash; toAccount prepends "/" when it writes mDomain, e.g. "INBOX"
     * becomes "/INBOX".
     */
    private String mInComingPathPrefix;

    private String mInComingServerLogin;

    private String mInComingServerPassword;

    /**
     * Parsed in toAccount with -1 handed to HwUtils.parseInt as the default, and compared against
     * a stored account's port rendered as decimal text.
     */
    private String mInComingServerPort;

    private String mInComingServerUseSsl;

    private String mInComingServerAcceptAllCertificates;

    private String mInComingServerUseTls;

    private String mOutGoingProtocol;

    private String mOutGoingServerAddress;

    private String mOutGoingServerLogin;

    private String mOutGoingServerPassword;

    private String mOutGoingServerPort;

    private String mOutGoingServerUseSsl;

    private String mOutGoingServerAcceptAllCertificates;

    private String mOutGoingServerUseTls;

    /**
     * Package-private; fromJson starts from this so that any key it fails to read leaves the field
     * as "" rather than null.
     */
    EmailAccount() {
        mEmailAddress = "";
        mInComingProtocol = "";
        mInComingServerAcceptAllCertificates = "";
        mInComingServerAddress = "";
        mInComingServerLogin = "";
        mInComingServerPassword = "";
        mInComingServerPort = "";
        mInComingServerUseSsl = "";
        mInComingServerUseTls = "";
        mInComingPathPrefix = "";
        mOutGoingProtocol = "";
        mOutGoingServerAcceptAllCertificates = "";
        mOutGoingServerAddress = "";
        mOutGoingServerLogin = "";
        mOutGoingServerPassword = "";
        mOutGoingServerPort = "";
        mOutGoingServerUseSsl = "";
        mOutGoingServerUseTls = "";
        mSignature = "";
        mSenderName = "";
        mIsDefault = "";
        mFromComponentName = "";
    }

    /**
     * Creates an account from the values of an MDM policy bundle. Missing values become empty strings.
     *
     * @param bundle the bundle holding the account values, may be null.
     */
    public EmailAccount(Bundle bundle) {
        // Every field is reset to "" before the bundle is read, so a null bundle or a missing key
        // still gives non-null strings.
        mEmailAddress = "";
        mInComingProtocol = "";
        mInComingServerAcceptAllCertificates = "";
        mInComingServerAddress = "";
        mInComingServerLogin = "";
        mInComingServerPassword = "";
        mInComingServerPort = "";
        mInComingServerUseSsl = "";
        mInComingServerUseTls = "";
        mInComingPathPrefix = "";
        mOutGoingProtocol = "";
        mOutGoingServerAcceptAllCertificates = "";
        mOutGoingServerAddress = "";
        mOutGoingServerLogin = "";
        mOutGoingServerPassword = "";
        mOutGoingServerPort = "";
        mOutGoingServerUseSsl = "";
        mOutGoingServerUseTls = "";
        mSignature = "";
        mSenderName = "";
        mIsDefault = "";
        mFromComponentName = "";
        // Bundle.getString returns null both for a missing key and for a value stored under
        // another type, and either case falls back to "".
        if (bundle != null){
            mEmailAddress = bundle.getString("email_account_address") == null ? "" : bundle
                    .getString("email_account_address");
            mSignature = bundle.getString("email_account_signature") == null ? "" : bundle
                    .getString("email_account_signature");
            mSenderName = bundle.getString("email_account_sender_name") == null ? "" : bundle
                    .getString("email_account_sender_name");
            mIsDefault = bundle.getString("email_account_is_default") == null ? "" : bundle
                    .getString("email_account_is_default");
            mInComingProtocol =
                    bundle.getString("email_account_incoming_protocol") == null ? "" : bundle
                            .getString("email_account_incoming_protocol");
            mInComingPathPrefix =
                    bundle.getString("email_account_incoming_path_prefix") == null ? "" : bundle
                            .getString("email_account_incoming_path_prefix");
            mInComingServerAddress =
                    bundle.getString("email_account_incoming_server_address") == null ? "" : bundle
                            .getString("email_account_incoming_server_address");
            mInComingServerPassword =
                    bundle.getString("email_account_incoming_server_password") == null ? "" : bundle
                            .getString("email_account_incoming_server_password");
            mInComingServerLogin =
                    bundle.getString("email_account_incoming_server_login") == null ? "" : bundle
                            .getString("email_account_incoming_server_login");
            // The remaining keys are read in initEmailAccount, which dereferences the bundle and
            // is only reached inside this null check.
            initEmailAccount(bundle);
        }
    }

    /**
     * Continues the constructor's reading of the policy bundle: the rest of the incoming keys, all
     * outgoing keys and the component name, each falling back to "" when absent.
     */
    private void initEmailAccount(Bundle bundle){
        mInComingServerPort =
                bundle.getString("email_account_incoming_server_port") == null ? "" : bundle
                        .getString("email_account_incoming_server_port");
        mInComingServerAcceptAllCertificates =
                bundle
                        .getString("email_account_incoming_server_accept_all_certificates") == null ? ""
                        : bundle
                        .getString("email_account_incoming_server_accept_all_certificates");
        mInComingServerUseSsl =
                bundle.getString("email_account_incoming_server_use_ssl") == null ? "" : bundle
                        .getString("email_account_incoming_server_use_ssl");
        mInComingServerUseTls =
                bundle.getString("email_account_incoming_server_use_tls") == null ? "" : bundle
                        .getString("email_account_incoming_server_use_tls");
        mOutGoingProtocol =
                bundle.getString("email_account_outgoing_protocol") == null ? "" : bundle
                        .getString("email_account_outgoing_protocol");
        mOutGoingServerAddress =
                bundle.getString("email_account_outgoing_server_address") == null ? "" : bundle
                        .getString("email_account_outgoing_server_address");
        mOutGoingServerPassword =
                bundle.getString("email_account_outgoing_server_password") == null ? "" : bundle
                        .getString("email_account_outgoing_server_password");
        mOutGoingServerLogin =
                bundle.getString("email_account_outgoing_server_login") == null ? "" : bundle
                        .getString("email_account_outgoing_server_login");
        mOutGoingServerPort =
                bundle.getString("email_account_outgoing_server_port") == null ? "" : bundle
                        .getString("email_account_outgoing_server_port");
        mOutGoingServerAcceptAllCertificates =
                bundle
                        .getString("email_account_outgoing_server_accept_all_certificates") == null ? ""
                        : bundle
                        .getString("email_account_outgoing_server_accept_all_certificates");
        mOutGoingServerUseSsl =
                bundle.getString("email_account_outgoing_server_use_ssl") == null ? "" : bundle
                        .getString("email_account_outgoing_server_use_ssl");
        mOutGoingServerUseTls =
                (bundle.getString("email_account_outgoing_server_use_tls") == null ? ""
                        : bundle.getString("email_account_outgoing_server_use_tls"));
        // The admin component name is stored under "MDMName" rather than under an email_account_
        // key.
        mFromComponentName =
                bundle.getString("MDMName") != null ? bundle.getString("MDMName") : "";
    }

    /**
     * Hashes the address alone; this stays consistent with equals because two accounts equal in
     * every field share the same address.
     */
    @Override
    public int hashCode() {
        return mEmailAddress.hashCode();
    }

    /**
     * Meant for logs: address, logins, passwords, path prefix, signature, sender name and
     * component name pass through HwUtils.convertAddress, while protocols, ports and "1"/"0" flags
     * are printed as stored.
     */
    @Override
    public String toString() {
        return "EmailAccount{" +
                "mEmailAddress='" + HwUtils.convertAddress(mEmailAddress) + '\'' +
                ", mInComingProtocol='" + mInComingProtocol + '\'' +
                ", mInComingServerAcceptAllCertificates=" + mInComingServerAcceptAllCertificates +
                ", mInComingServerAddress='" + HwUtils.convertAddress(mInComingServerAddress) + '\'' +
                ", mInComingServerLogin='" + HwUtils.convertAddress(mInComingServerLogin) + '\'' +
                ", mInComingServerPassword='" + HwUtils.convertAddress(mInComingServerPassword) + '\'' +
                ", mInComingServerPort=" + mInComingServerPort +
                ", mInComingServerUseSsl=" + mInComingServerUseSsl +
                ", mInComingServerUseTls=" + mInComingServerUseTls +
                ", mInComingPathPrefix=" + HwUtils.convertAddress(mInComingPathPrefix) +
                ", mOutGoingProtocol='" + mOutGoingProtocol + '\'' +
                ", mOutGoingServerAcceptAllCertificates=" + mOutGoingServerAcceptAllCertificates +
                ", mOutGoingServerAddress='" + HwUtils.convertAddress(mOutGoingServerAddress) + '\'' +
                ", mOutGoingServerLogin='" + HwUtils.convertAddress(mOutGoingServerLogin) + '\'' +
                ", mOutGoingServerPassword='" + HwUtils.convertAddress(mOutGoingServerPassword) + '\'' +
                ", mOutGoingServerPort=" + mOutGoingServerPort +
                ", mOutGoingServerUseSsl=" + mOutGoingServerUseSsl +
                ", mOutGoingServerUseTls=" + mOutGoingServerUseTls +
                ", mSignature='" + HwUtils.convertAddress(mSignature) + '\'' +
                ", mSenderName='" + HwUtils.convertAddress(mSenderName) + '\'' +
                ", mIsDefault='" + mIsDefault + '\'' +
                ", mFromComponentName=" + HwUtils.convertAddress(mFromComponentName) +
                '}';
    }

    /**
     * Compares all 22 fields with TextUtils.equals, which treats two nulls as equal, so settings
     * such as signature or the default flag count here although hasSameLoginParams ignores them.
     */
    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof EmailAccount) {
            EmailAccount complianceEmail = (EmailAccount) o;
            return TextUtils.equals(mEmailAddress, complianceEmail.mEmailAddress)
                    && TextUtils.equals(mInComingProtocol, complianceEmail.mInComingProtocol)
                    && TextUtils.equals(mInComingServerAcceptAllCertificates, complianceEmail.mInComingServerAcceptAllCertificates)
                    && TextUtils.equals(mInComingServerAddress, complianceEmail.mInComingServerAddress)
                    && TextUtils.equals(mInComingServerLogin, complianceEmail.mInComingServerLogin)
                    && TextUtils.equals(mInComingServerPassword, complianceEmail.mInComingServerPassword)
                    && TextUtils.equals(mInComingServerPort, complianceEmail.mInComingServerPort)
                    && TextUtils.equals(mInComingServerUseSsl, complianceEmail.mInComingServerUseSsl)
                    && TextUtils.equals(mInComingServerUseTls, complianceEmail.mInComingServerUseTls)
                    && TextUtils.equals(mInComingPathPrefix, complianceEmail.mInComingPathPrefix)
                    && TextUtils.equals(mOutGoingProtocol, complianceEmail.mOutGoingProtocol)
                    && TextUtils.equals(mOutGoingServerAcceptAllCertificates,
                    complianceEmail.mOutGoingServerAcceptAllCertificates)
                    && TextUtils.equals(mOutGoingServerAddress, complianceEmail.mOutGoingServerAddress)
                    && TextUtils.equals(mOutGoingServerLogin, complianceEmail.mOutGoingServerLogin)
                    && TextUtils.equals(mOutGoingServerPassword, complianceEmail.mOutGoingServerPassword)
                    && TextUtils.equals(mOutGoingServerPort, complianceEmail.mOutGoingServerPort)
                    && TextUtils.equals(mOutGoingServerUseSsl, complianceEmail.mOutGoingServerUseSsl)
                    && TextUtils.equals(mOutGoingServerUseTls, complianceEmail.mOutGoingServerUseTls)
                    && TextUtils.equals(mSignature, complianceEmail.mSignature)
                    && TextUtils.equals(mSenderName, complianceEmail.mSenderName)
                    && TextUtils.equals(mIsDefault, complianceEmail.mIsDefault)
                    && TextUtils.equals(mFromComponentName, complianceEmail.mFromComponentName);
        } else {
            // Reached for null and for objects of any other class; the log line is the only side
            // effect.
            LogUtils.info("HwEmailMDM->EmailAccount->", "emailaccount not equal because class");
            return false;
        }
    }

    private static final class EmailAccountColumns {
    }

    /**
     * Serialization of the EmailAccount.
     *
     * @return the serialized EmailAccount.
     */
    public String toJson() {
        // Every field is written as a string, with null written as "", under a key equal to the
        // field name, and fromJson reads the same keys back. The puts are split over two methods
        // but all go into this one object.
        JSONObject json = new JSONObject();
        try {
            json.put("mEmailAddress",
                    mEmailAddress == null ? "" : mEmailAddress);
            json.put("mInComingProtocol",
                    mInComingProtocol == null ? "" : mInComingProtocol);
            json.put("mInComingServerAcceptAllCertificates",
                    mInComingServerAcceptAllCertificates == null ? "" : mInComingServerAcceptAllCertificates);
            json.put("mInComingServerAddress",
                    mInComingServerAddress == null ? "" : mInComingServerAddress);
            json.put("mInComingServerLogin",
                    mInComingServerLogin == null ? "" : mInComingServerLogin);
            json.put("mInComingServerPassword",
                    mInComingServerPassword == null ? "" : mInComingServerPassword);
            json.put("mInComingServerPort",
                    mInComingServerPort == null ? "" : mInComingServerPort);
            json.put("mInComingServerUseSsl",
                    mInComingServerUseSsl == null ? "" : mInComingServerUseSsl);
            // Adds the remaining 14 fields; a JSONException from it is caught below together with
            // any from the first eight puts.
            convertEmailAccountToJson(json);
        } catch (final JSONException e) {
            LogUtils.warn("HwEmailMDM->EmailAccount->", "Exception while serializing EmailAccount JSONException.");
        }
        // If a put failed, the string holds only the fields written before the failure, and
        // fromJson will then stop at the first missing key.
        return json.toString();

    }

    /**
     * Writes the other 14 fields into the object toJson created, with the same null-to-"" rule; it
     * throws rather than logging so toJson handles every failure in one place.
     */
    private void convertEmailAccountToJson(JSONObject json) throws JSONException {
        json.put("mInComingServerUseTls",
                mInComingServerUseTls == null ? "" : mInComingServerUseTls);
        json.put("mInComingPathPrefix",
                mInComingPathPrefix == null ? "" : mInComingPathPrefix);
        json.put("mOutGoingProtocol",
                mOutGoingProtocol == null ? "" : mOutGoingProtocol);
        json.put("mOutGoingServerAcceptAllCertificates",
                mOutGoingServerAcceptAllCertificates == null ? ""
                        : mOutGoingServerAcceptAllCertificates);
        json.put("mOutGoingServerAddress",
                mOutGoingServerAddress == null ? "" : mOutGoingServerAddress);
        json.put("mOutGoingServerLogin",
                mOutGoingServerLogin == null ? "" : mOutGoingServerLogin);
        json.put("mOutGoingServerPassword",
                mOutGoingServerPassword == null ? "" : mOutGoingServerPassword);
        json.put("mOutGoingServerPort",
                mOutGoingServerPort == null ? "" : mOutGoingServerPort);
        json.put("mOutGoingServerUseSsl",
                mOutGoingServerUseSsl == null ? "" : mOutGoingServerUseSsl);
        json.put("mOutGoingServerUseTls",
                mOutGoingServerUseTls == null ? "" : mOutGoingServerUseTls);
        json.put("mSignature",
                mSignature == null ? "" : mSignature);
        json.put("mSenderName",
                mSenderName == null ? "" : mSenderName);
        json.put("mIsDefault",
                mIsDefault == null ? "" : mIsDefault);
        json.put("mFromComponentName", mFromComponentName == null ? "" :
                mFromComponentName);
    }

    /**
     * Deserialization of the EmailAccount.
     *
     * @param json the JSON serialized version of a EmailAccount.
     */
    public static EmailAccount fromJson(String json) {
        // Starts from the no-argument constructor so that every field not read keeps "". For
        // example, if the text lacks "mSignature", fields up to mOutGoingServerUseTls are filled,
        // getString throws, and mSignature, mSenderName, mIsDefault and mFromComponentName stay
        // "".
        EmailAccount account = new EmailAccount();
        try {
            // Text that is not a JSON object makes this throw before any field is set, and the
            // method then returns an account with all fields "".
            JSONObject object = new JSONObject(json);
            account.mEmailAddress =
                    object.getString("mEmailAddress");
            account.mInComingProtocol =
                    object.getString("mInComingProtocol");
            account.mInComingServerAcceptAllCertificates =
                    object.getString("mInComingServerAcceptAllCertificates");
            account.mInComingServerAddress =
                    object.getString("mInComingServerAddress");
            account.mInComingServerLogin =
                    object.getString("mInComingServerLogin");
            account.mInComingServerPassword =
                    object.getString("mInComingServerPassword");
            account.mInComingServerPort =
                    object.getString("mInComingServerPort");
            account.mInComingServerUseSsl =
                    object.getString("mInComingServerUseSsl");
            account.mInComingServerUseTls =
                    object.getString("mInComingServerUseTls");
            account.mInComingPathPrefix =
                    object.getString("mInComingPathPrefix");
            account.mOutGoingProtocol =
                    object.getString("mOutGoingProtocol");
            account.mOutGoingServerAcceptAllCertificates =
                    object.getString("mOutGoingServerAcceptAllCertificates");
            account.mOutGoingServerAddress =
                    object.getString("mOutGoingServerAddress");
            account.mOutGoingServerLogin =
                    object.getString("mOutGoingServerLogin");
            account.mOutGoingServerPassword =
                    object.getString("mOutGoingServerPassword");
            account.mOutGoingServerPort =
                    object.getString("mOutGoingServerPort");
            account.mOutGoingServerUseSsl =
                    object.getString("mOutGoingServerUseSsl");
            account.mOutGoingServerUseTls =
                    object.getString("mOutGoingServerUseTls");
            account.mSignature =
                    object.getString("mSignature");
            account.mSenderName =
                    object.getString("mSenderName");
            account.mIsDefault =
                    object.getString("mIsDefault");
            account.mFromComponentName =
                    object.getString("mFromComponentName");
        } catch (JSONException e) {
            // The failure is only logged; callers always get an account back and cannot tell a
            // partial read from a complete one.
            LogUtils.warn("HwEmailMDM->EmailAccount->", "Exception while deserializing EmailAccount JSONException.");
        }
        return account;
    }

    /**
     * Compares the address and the 17 incoming and outgoing server fields with another policy
     * account, leaving out signature, sender name, default flag and component name, so those can
     * change without this reporting a difference. Null gives false and the same instance gives
     * true before any field is read.
     */
    public boolean hasSameLoginParams(EmailAccount compliance) {
        if(compliance == null) {
            return false;
        }
        if (compliance == this) {
            return true;
        }
        return TextUtils.equals(mEmailAddress, compliance.mEmailAddress)
                && TextUtils.equals(mInComingProtocol, compliance.mInComingProtocol)
                && TextUtils.equals(mInComingServerAcceptAllCertificates, compliance.mInComingServerAcceptAllCertificates)
                && TextUtils.equals(mInComingServerAddress, compliance.mInComingServerAddress)
                && TextUtils.equals(mInComingServerLogin, compliance.mInComingServerLogin)
                && TextUtils.equals(mInComingServerPassword, compliance.mInComingServerPassword)
                && TextUtils.equals(mInComingPathPrefix, compliance.mInComingPathPrefix)
                && TextUtils.equals(mInComingServerPort, compliance.mInComingServerPort)
                && TextUtils.equals(mInComingServerUseSsl, compliance.mInComingServerUseSsl)
                && TextUtils.equals(mInComingServerUseTls, compliance.mInComingServerUseTls)
                && TextUtils.equals(mOutGoingProtocol, compliance.mOutGoingProtocol)
                && TextUtils.equals(mOutGoingServerAcceptAllCertificates,
                compliance.mOutGoingServerAcceptAllCertificates)
                && TextUtils.equals(mOutGoingServerAddress, compliance.mOutGoingServerAddress)
                && TextUtils.equals(mOutGoingServerLogin, compliance.mOutGoingServerLogin)
                && TextUtils.equals(mOutGoingServerPassword, compliance.mOutGoingServerPassword)
                && TextUtils.equals(mOutGoingServerPort, compliance.mOutGoingServerPort)
                && TextUtils.equals(mOutGoingServerUseSsl, compliance.mOutGoingServerUseSsl)
                && TextUtils.equals(mOutGoingServerUseTls, compliance.mOutGoingServerUseTls);
    }

    /**
     * Compare with an EmailProviders.Account object to see if login and
     * transport parameters are the same
     *
     * @param compliance Object to compare to
     * @return true if the login and transport parameters are the same
     */
    public boolean hasSameLoginParams(Account compliance, Context context) {
        // Both accounts are logged through their toString; the Account's own toString decides what
        // it shows.
        LogUtils.info("HwEmailMDM->EmailAccount->", "account =" + this.toString());
        LogUtils.info("HwEmailMDM->EmailAccount->", "exist account =" + compliance.toString());
        // The checks run in the order address, incoming, outgoing, and the first mismatch returns
        // false, so the send HostAuth is not fetched once an earlier check differs.
        if (!MdmUtils.equals(mEmailAddress, compliance.mEmailAddress)) {
            LogUtils.info("HwEmailMDM->EmailAccount->", "emailaccount dont same beacuse mEmailAddress");
            return false;
        }
        // The context is passed to getOrCreateHostAuthRecv; hasSameIncomingParams reads the
        // returned record's fields directly, so it relies on a non-null HostAuth coming back.
        if (!hasSameIncomingParams(compliance.getOrCreateHostAuthRecv(context))) {
            return false;
        }
        if (!hasSameOutgoingParams(compliance.getOrCreateHostAuthSend(context))) {
            return false;
        }
        return true;
    }

    /**
     * Checks one receive HostAuth against the policy's incoming fields, logging the first field
     * that differs and returning false at once. Boolean settings of the HostAuth are rendered as
     * "1" or "0", the same encoding toAccount reads when it builds flags.
     */
    private boolean hasSameIncomingParams(HostAuth accountHostAuthRecv) {
        LogUtils.info("HwEmailMDM->EmailAccount->", "exist accountHostAuthRecv =" + accountHostAuthRecv.toString());
        // Protocol is the only field compared ignoring case, e.g. "IMAP" in the policy matches a
        // stored "imap"; neither constructor nor fromJson leaves mInComingProtocol null.
        if (!mInComingProtocol.equalsIgnoreCase(accountHostAuthRecv.mProtocol)) {
            LogUtils.info("HwEmailMDM->EmailAccount->",
                            " emailaccount dont same beacuse mInComingProtocol");
            return false;
        }
        // Trust-all is taken from the HostAuth's own check and turned into "1" or "0" before
        // comparing with the policy string.
        boolean inComingTrustAllServer = accountHostAuthRecv.shouldTrustAllServerCerts();
        String inComingTrustAllServerString = inComingTrustAllServer ? "1" : "0";
        if (!MdmUtils.equals(mInComingServerAcceptAllCertificates, inComingTrustAllServerString)) {
            LogUtils.info("HwEmailMDM->EmailAccount->",
                            "emailaccount dont same beacuse inComingTrustAllServer");
            return false;
        }
        if (!MdmUtils.equals(mInComingServerAddress, accountHostAuthRecv.mAddress)) {
            LogUtils.info("HwEmailMDM->EmailAccount->",
                            "emailaccount dont same beacuse mInComingServerAddress");
            return false;
        }
        if (!MdmUtils.equals(mInComingServerLogin, accountHostAuthRecv.mLogin)) {
            LogUtils.info("HwEmailMDM->EmailAccount->",
                            "emailaccount dont same beacuse mInComingServerLogin");
            return false;
        }
        if (!MdmUtils.equals(mInComingServerPassword, accountHostAuthRecv.mPassword)) {
            LogUtils.info("HwEmailMDM->EmailAccount->", "emailaccount dont same beacuse mInComingServerPassword");
            return false;
        }
        // The stored int port is compared as decimal text, e.g. 993 becomes "993".
        if (!MdmUtils.equals(mInComingServerPort, Integer.toString(accountHostAuthRecv.mPort))) {
            LogUtils.info("HwEmailMDM->EmailAccount->",
                            "emailaccount dont same beacuse mInComingServerPort");
            return false;
        }
        // SSL is read through shouldUseSsl, while TLS below is read straight from mFlags against
        // HostAuth.FLAG_TLS.
        boolean shouldUseSsl = accountHostAuthRecv.shouldUseSsl();
        String inComingUseSsl = shouldUseSsl ? "1" : "0";
        if (!MdmUtils.equals(mInComingServerUseSsl, inComingUseSsl)) {
            LogUtils.info("HwEmailMDM->EmailAccount->",
                            "emailaccount dont same beacuse inComingUseSsl");
            return false;
        }
        // flag bit 2 marks a TLS connection
        String inComingUseTls = (accountHostAuthRecv.mFlags & HostAuth.FLAG_TLS) != 0 ? "1" : "0";
        if (!MdmUtils.equals(mInComingServerUseTls, inComingUseTls)) {
            LogUtils.info("HwEmailMDM->EmailAccount->",
                            "emailaccount dont same beacuse inComingUseTls");
            return false;
        }
        // The policy prefix is compared with mDomain as it is stored, with or without the leading
        // slash that toAccount adds.
        if (!MdmUtils.equals(mInComingPathPrefix, accountHostAuthRecv.mDomain)
                && !MdmUtils.equals("/" + mInComingPathPrefix, accountHostAuthRecv.mDomain)) {
            LogUtils.info("HwEmailMDM->EmailAccount->",
                            "emailaccount dont same beacuse mInComingPathPrefix");
            return false;
        }
        return true;
    }

    /**
     * Same checks as the incoming side, in the same order, for the send HostAuth, except that
     * there is no path prefix to compare.
     */
    private boolean hasSameOutgoingParams(HostAuth accountHostAuthSend) {
        LogUtils.info("HwEmailMDM->EmailAccount->", "exist accountHostAuthSend =" + accountHostAuthSend.toString());
        // toAccount always stores "smtp" as the send protocol, so an account it built matches only
        // a policy protocol equal to "smtp" ignoring case.
        if (!mOutGoingProtocol.equalsIgnoreCase(accountHostAuthSend.mProtocol)) {
            LogUtils.info("HwEmailMDM->EmailAccount->",
                            "emailaccount dont same beacuse mOutGoingProtocol");
            return false;
        }
        boolean outGoingTrustAllServerCert = accountHostAuthSend.shouldTrustAllServerCerts();
        String trustAllServerString = outGoingTrustAllServerCert ? "1" : "0";
        if (!MdmUtils.equals(mOutGoingServerAcceptAllCertificates,
                trustAllServerString)) {
            LogUtils.info("HwEmailMDM->EmailAccount->",
                            "emailaccount dont same beacuse mOutGoingServerAcceptAllCertificates");
            return false;
        }
        if (!MdmUtils.equals(mOutGoingServerAddress, accountHostAuthSend.mAddress)) {
            LogUtils.info("HwEmailMDM->EmailAccount->",
                            "emailaccount dont same beacuse mOutGoingServerAddress");
            return false;
        }
        if (!MdmUtils.equals(mOutGoingServerLogin, accountHostAuthSend.mLogin)) {
            LogUtils.info("HwEmailMDM->EmailAccount->",
                            "emailaccount dont same beacuse mOutGoingServerLogin");
            return false;
        }
        if (!MdmUtils.equals(mOutGoingServerPassword, accountHostAuthSend.mPassword)) {
            LogUtils.info("HwEmailMDM->EmailAccount->",
                            "emailaccount dont same beacuse mOutGoingServerPassword");
            return false;
        }
        // As on the incoming side, the port int is compared as its decimal text.
        if (!MdmUtils.equals(mOutGoingServerPort, Integer.toString(accountHostAuthSend.mPort))) {
            LogUtils.info("HwEmailMDM->EmailAccount->",
                            "emailaccount dont same beacuse mOutGoingServerPort");
            return false;
        }
        boolean shouldUseSsl = accountHostAuthSend.shouldUseSsl();
        String outGoingUseSsl = shouldUseSsl ? "1" : "0";
        if (!MdmUtils.equals(mOutGoingServerUseSsl, outGoingUseSsl)) {
            LogUtils.info("HwEmailMDM->EmailAccount->",
                            "emailaccount dont same beacuse mOutGoingServerUseSsl");
            return false;
        }
        // flag bit 2 marks a TLS connection
        String outGoingUseTls = (accountHostAuthSend.mFlags & HostAuth.FLAG_TLS) != 0 ? "1" : "0";

        if (!MdmUtils.equals(mOutGoingServerUseTls, outGoingUseTls)) {
            LogUtils.info("HwEmailMDM->EmailAccount->",
                            "emailaccount dont same beacuse mOutGoingServerUseTls");
            return false;
        }
        return true;
    }

    /**
     * The address also becomes both server logins, overwriting any login the policy supplied, so
     * after this call both servers sign in with the address.
     */
    public void setEmailAddress(String mailAddress) {
        mEmailAddress = mailAddress;
        mInComingServerLogin = mailAddress;
        mOutGoingServerLogin = mailAddress;
    }

    public String getEmailAddress() {
        return mEmailAddress;
    }

    /**
     * One password is written to both servers; getServerPassword and isPasswordEmpty read only the
     * incoming copy, which this keeps equal to the outgoing one.
     */
    public void setPassword(String password) {
        mInComingServerPassword = password;
        mOutGoingServerPassword = password;
    }

    /**
     * Returns the incoming password only; the outgoing one can differ when the policy bundle or
     * JSON supplied two different values.
     */
    public String getServerPassword() {
        return mInComingServerPassword;
    }

    /**
     * Sets the sender name on the Account being built; a null account is logged and left alone.
     */
    private void setSenderName(Account account) {
        if (account == null) {
            LogUtils.warn("HwEmailMDM->EmailAccount->", "setSignature->account is null, return!");
            return;
        }
        // A non-empty policy name is limited by MdmUtils.getStringInMaxLenth; an empty one falls
        // back to the email address, so the Account always gets some sender name.
        if (!TextUtils.isEmpty(mSenderName)) {
            account.setSenderName(MdmUtils.getStringInMaxLenth(mSenderName));
        } else {
            account.setSenderName(mEmailAddress);
        }
    }

    public String getSenderName() {
        return mSenderName;
    }

    /**
     * Sets the signature on the Account being built, with the same null guard as setSenderName.
     */
    private void setSignature(Account account) {
        if (account == null) {
            LogUtils.warn("HwEmailMDM->EmailAccount->", "setSignature->account is null, return!");
            return;
        }
        if (!TextUtils.isEmpty(mSignature)) {
            account.setSignature(MdmUtils.getStringInMaxLenth(mSignature));
        } else {
            // With no policy signature, the app's default signature is used, taken from the active
            // EmailApplication instance.
            account.setSignature(SignatureHelper.getEmailDefaultSignature(EmailApplication.getActiveInstance()));
        }
    }

    public String getSignature() {
        return mSignature;
    }

    /**
     * Builds a new Account from the policy fields: address, display name, sender name, signature
     * and default flag first, then a receive and a send HostAuth with login, connection and flags,
     * and finally the sync interval. The null checks on logins and passwords write "" back into
     * this object, so the conversion also changes the EmailAccount itself.
     */
    public Account toAccount() {
        Account account = new Account();
        // The display name is set to the email address, not to the sender name.
        account.setEmailAddress(mEmailAddress);
        account.setDisplayName(mEmailAddress);
        // set senderName
        setSenderName(account);
        // set signature
        setSignature(account);
        // Exact match on "1"; for example "true" or "yes" leave the account non-default.
        account.setDefaultAccount("1".equals(mIsDefault));
        // set Incoming server
        mInComingServerLogin = mInComingServerLogin == null ? "" : mInComingServerLogin;
        mInComingServerPassword = mInComingServerPassword == null ? "" : mInComingServerPassword;
        // A port that is empty or not a number is given to HwUtils.parseInt with -1 as its default
        // value.
        int inComingServerPort = HwUtils.parseInt(mInComingServerPort, -1);
        // connection flags: 1 = SSL, 2 = TLS, 8 = trust all certificates
        int flags = 0;
        // SSL takes precedence over TLS, and trust all is added on its own. For example, SSL "1"
        // together with accept all "1" gives flags 9.
        if ("1".equals(mInComingServerUseSsl)) {
            flags |= 1;
        } else if ("1".equals(mInComingServerUseTls)) {
            flags |= 2;
        }
        if ("1".equals(mInComingServerAcceptAllCertificates)) {
            flags |= 8;
        }
        // setLogin and setConnection fill the receive record, and mDomain is set separately
        // afterwards.
        HostAuth hostAuthReceive = new HostAuth();
        hostAuthReceive.setLogin(mInComingServerLogin, mInComingServerPassword);
        hostAuthReceive.setConnection(mInComingProtocol, mInComingServerAddress,
                inComingServerPort, flags);
        // An empty prefix still yields "/", which hasSameIncomingParams accepts because it also
        // compares against "/" plus the prefix.
        hostAuthReceive.mDomain = "/" + mInComingPathPrefix;
        // set outgoing server
        mOutGoingServerLogin = mOutGoingServerLogin == null ? "" : mOutGoingServerLogin;
        mOutGoingServerPassword = mOutGoingServerPassword == null ? "" : mOutGoingServerPassword;
        int outGoingServerPort = HwUtils.parseInt(mOutGoingServerPort, -1);
        // flags is reused, so it is reset before the outgoing bits are collected; without this the
        // incoming bits would carry over into the send record.
        flags = 0;
        // The same rule as for incoming: SSL takes precedence over TLS, and trust all is added on
        // its own.
        if ("1".equals(mOutGoingServerUseSsl)) {
            flags |= 1;
        } else if ("1".equals(mOutGoingServerUseTls)) {
            flags |= 2;
        }
        if ("1".equals(mOutGoingServerAcceptAllCertificates)) {
            flags |= 8;
        }
        HostAuth hostAuthSend = new HostAuth();
        hostAuthSend.setLogin(mOutGoingServerLogin, mOutGoingServerPassword);
        // The send protocol is fixed at "smtp"; mOutGoingProtocol is not used here and only takes
        // part in comparisons.
        hostAuthSend.setConnection("smtp", mOutGoingServerAddress,
                outGoingServerPort, flags);
        // Both records are attached directly to the Account's fields.
        account.mHostAuthRecv = hostAuthReceive;
        account.mHostAuthSend = hostAuthSend;
        // Runs last on the finished Account; the interval is not a policy field, so every account
        // built here gets the same value.
        setSyncInterval(account);
        return account;
    }

    // set default sync interval
    private void setSyncInterval(Account account) {
        if (account == null) {
            LogUtils.info("HwEmailMDM->EmailAccount->", "setSyncInterval->account is null, return!");
            return;
        }
        // 30 is a fixed value, not read from the bundle; its unit is whatever
        // Account.setSyncInterval uses.
        account.setSyncInterval(30);
    }

    /**
     * Checks the incoming password only, and a password of only whitespace counts as empty, e.g. "
     * " gives true.
     */
    public boolean isPasswordEmpty() {
        return TextUtils.isEmpty(mInComingServerPassword.trim());
    }

    /**
     * Returns the raw policy string, not a boolean; toAccount treats only "1" as default.
     */
    public String isDefault() {
        return mIsDefault;
    }

    /**
     * Gets the name of the admin component that provided this account.
     *
     * @return component name
     */
    public String getFromComponentName(){
        // The value read from the bundle key "MDMName", or "" when it was absent.
        return mFromComponentName;
    }
}
