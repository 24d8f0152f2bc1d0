/*
 * Holds the account being set up, and the values typed for it, in a retained fragment that the
 * setup screens reach through SetupDataContainer. setRetainInstance keeps this same object through
 * configuration changes. onSaveInstanceState and onCreate write and read every field except the
 * cached service info through a bundle. Some setters also write into the Account: the email and
 * the policy are copied there, and changing the account or the incoming protocol drops the cached
 * service info so it is looked up again. isEasAccount checks the flow's account type first, then
 * the receive protocol.
 */
package com.android.email.activity.setup;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;

import com.android.email.service.EmailServiceUtils;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.Policy;

/**
 * Headless fragment that carries the account being set up (and what was typed for it) from one
 * setup screen to the next, and across activity recreation.
 */
public class SetupDataFragment extends Fragment {
    /** Flow modes: 0 normal setup, 3 re-login of an existing account. */
    public static final int FLOW_MODE_NORMAL = 0;

    /**
     * A flow with this account type counts as EAS in isEasAccount, whatever the receive protocol
     * is.
     */
    private static final String EXCHANGE_ACCOUNT_TYPE = "com.android.email.exchange";
    /**
     * Each saved field has its own key. onSaveInstanceState and onCreate must use the same ones.
     */
    private static final String SAVESTATE_ACCOUNT_TYPE = "SetupDataFragment.accountType";
    private static final String SAVESTATE_FLOWMODE = "SetupDataFragment.flowMode";
    private static final String SAVESTATE_ACCOUNT = "SetupDataFragment.account";
    private static final String SAVESTATE_EMAIL = "SetupDataFragment.email";
    private static final String SAVESTATE_USER = "SetupDataFragment.user";
    private static final String SAVESTATE_PASSWORD = "SetupDataFragment.password";
    private static final String SAVESTATE_RECV_ADDR = "SetupDataFragment.recvAddr";
    private static final String SAVESTATE_EXCEPTION_MODE = "SetupDataFragment.exceptionMode";
    private static final String SAVESTATE_POLICY = "SetupDataFragment.policy";
    private static final String SAVESTATE_SUFFIX = "SetupDataFragment.suffix";
    private static final String SAVESTATE_SUFFIXES = "SetupDataFragment.suffixes";

    /** Implemented by the activities that host the setup screens. */
    public interface SetupDataContainer {
        /**
         * AccountSetupFragment.getSetupData returns null when the activity does not implement
         * this.
         */
        SetupDataFragment getSetupData();
    }

    private int mFlowMode = FLOW_MODE_NORMAL;
    private Account mAccount;
    private String mEmail;
    private String mUser;
    private String mPassword;
    private String mHostAuthRecvAddr;
    private int mLastExceptionMode;
    private Policy mPolicy;
    /**
     * Both suffix fields start empty, and their setters and onCreate turn null into an empty
     * string, so their getters never return null.
     */
    private String mEmailDefaultSuffixValue = "";
    private String mEmailSupportSuffixes = "";
    private String mFlowAccountType;
    /**
     * Cache filled by getIncomingServiceInfo. It is not written to the bundle, so after recreation
     * it is looked up again.
     */
    private EmailServiceUtils.EmailServiceInfo mIncomingServiceInfo;

    public SetupDataFragment() {
        // Starts with an empty account for the screens to fill in. onCreate replaces it only with
        // a restored account that is not null.
        mAccount = new Account();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Because the fragment is retained, a configuration change keeps this object and its
        // fields without going through the bundle.
        setRetainInstance(true);
        if (savedInstanceState != null) {
            mFlowMode = savedInstanceState.getInt(SAVESTATE_FLOWMODE);
            Account account = savedInstanceState.getParcelable(SAVESTATE_ACCOUNT);
            if (account != null) {
                mAccount = account;
            }
            mEmail = savedInstanceState.getString(SAVESTATE_EMAIL);
            mUser = savedInstanceState.getString(SAVESTATE_USER);
            mPassword = savedInstanceState.getString(SAVESTATE_PASSWORD);
            mHostAuthRecvAddr = savedInstanceState.getString(SAVESTATE_RECV_ADDR);
            mLastExceptionMode = savedInstanceState.getInt(SAVESTATE_EXCEPTION_MODE);
            mPolicy = savedInstanceState.getParcelable(SAVESTATE_POLICY);
            // The policy is saved under its own key, and this puts it back on the restored account
            // as setPolicy would.
            if (mPolicy != null && mAccount != null) {
                mAccount.mPolicy = mPolicy;
            }
            mEmailDefaultSuffixValue = savedInstanceState.getString(SAVESTATE_SUFFIX, "");
            mEmailSupportSuffixes = savedInstanceState.getString(SAVESTATE_SUFFIXES, "");
            mFlowAccountType = savedInstanceState.getString(SAVESTATE_ACCOUNT_TYPE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(SAVESTATE_FLOWMODE, mFlowMode);
        outState.putParcelable(SAVESTATE_ACCOUNT, mAccount);
        outState.putString(SAVESTATE_EMAIL, mEmail);
        outState.putString(SAVESTATE_USER, mUser);
        outState.putString(SAVESTATE_PASSWORD, mPassword);
        outState.putString(SAVESTATE_RECV_ADDR, mHostAuthRecvAddr);
        outState.putInt(SAVESTATE_EXCEPTION_MODE, mLastExceptionMode);
        outState.putParcelable(SAVESTATE_POLICY, mPolicy);
        outState.putString(SAVESTATE_SUFFIX, mEmailDefaultSuffixValue);
        outState.putString(SAVESTATE_SUFFIXES, mEmailSupportSuffixes);
        outState.putString(SAVESTATE_ACCOUNT_TYPE, mFlowAccountType);
    }

    public int getFlowMode() {
        return mFlowMode;
    }

    public void setFlowMode(int flowMode) {
        mFlowMode = flowMode;
    }

    public Account getAccount() {
        return mAccount;
    }

    public void setAccount(Account account) {
        mAccount = account;
        // The new account may have a different receive protocol, so the cached service info no
        // longer applies.
        mIncomingServiceInfo = null;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        mEmail = email;
        // Copies the address into the account as well, so both hold the same typed email.
        if (mAccount != null) {
            mAccount.mEmailAddress = email;
        }
    }

    public String getUser() {
        return mUser;
    }

    public void setUser(String user) {
        mUser = user;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public String getHostAuthRecvAddr() {
        return mHostAuthRecvAddr;
    }

    public void setHostAuthRecvAddr(String address) {
        mHostAuthRecvAddr = address;
    }

    public int getLastExceptionMode() {
        return mLastExceptionMode;
    }

    public void setLastExceptionMode(int mode) {
        mLastExceptionMode = mode;
    }

    public void setPolicy(Policy policy) {
        mPolicy = policy;
        // Kept both here and on the account, which lets onCreate reattach it to the account after
        // a restore.
        if (mAccount != null) {
            mAccount.mPolicy = policy;
        }
    }

    public String getEmailDefaultSuffixValue() {
        return mEmailDefaultSuffixValue;
    }

    public String getEmailSupportSuffixes() {
        return mEmailSupportSuffixes;
    }

    /** The suffix offered after '@' for the provider chosen on the logo screen. */
    public void setEmailDefaultSuffixValue(String suffix) {
        mEmailDefaultSuffixValue = suffix == null ? "" : suffix;
    }

    /** The suffixes that the provider chosen on the logo screen accepts. */
    public void setEmailSupportSuffixes(String suffixes) {
        mEmailSupportSuffixes = suffixes == null ? "" : suffixes;
    }

    /** "com.android.email" or "com.android.email.exchange", from the logo chosen. */
    public void setFlowAccountType(String accountType) {
        mFlowAccountType = accountType;
    }

    /** The receiving server's address, or an empty string before it is known. */
    public String getIncomingSvrAddress(Context context) {
        // With no account there is no address. An empty string is returned rather than null, and a
        // null address gives an empty string too.
        if (mAccount == null) {
            return "";
        }
        String address = mAccount.getOrCreateHostAuthRecv(context).mAddress;
        return address == null ? "" : address;
    }

    public boolean isEasAccount() {
        // For example, the exchange type gives true even before any receive settings exist.
        // Otherwise the receive protocol must be exactly "eas", and a missing account or missing
        // receive settings gives false.
        if (EXCHANGE_ACCOUNT_TYPE.equals(mFlowAccountType)) {
            return true;
        }
        if (mAccount == null || mAccount.mHostAuthRecv == null) {
            return false;
        }
        return "eas".equals(mAccount.mHostAuthRecv.mProtocol);
    }

    public EmailServiceUtils.EmailServiceInfo getIncomingServiceInfo(Context context) {
        // Looked up once per protocol. setAccount and setIncomingProtocol clear it, so the next
        // call asks EmailServiceUtils again.
        if (mIncomingServiceInfo == null) {
            mIncomingServiceInfo = EmailServiceUtils.getServiceInfo(context,
                    mAccount.getOrCreateHostAuthRecv(context).mProtocol);
        }
        return mIncomingServiceInfo;
    }

    public void setIncomingProtocol(Context context, String protocol) {
        HostAuth recvAuth = mAccount.getOrCreateHostAuthRecv(context);
        // Only the protocol changes; the address, port and flags are passed back as they were.
        recvAuth.setConnection(protocol, recvAuth.mAddress, recvAuth.mPort, recvAuth.mFlags);
        // The cached info belonged to the old protocol.
        mIncomingServiceInfo = null;
    }
}
