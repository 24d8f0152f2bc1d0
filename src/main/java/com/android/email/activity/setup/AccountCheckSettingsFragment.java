package com.android.email.activity.setup;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.android.email.mail.Sender;
import com.android.email.mail.Store;
import com.android.email.service.EmailServiceUtils;
import com.android.emailcommon.VendorPolicyLoader;
import com.android.emailcommon.mail.CertificateValidationException;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.Policy;
import com.android.emailcommon.service.HostAuthCompat;
import com.android.emailcommon.utility.Utility;
import com.huawei.email.R;
import com.huawei.email.activity.setup.ReLoginDialog;
import com.huawei.email.utils.SetupUtil;
import com.huawei.emailcommon.report.EmailBigDataReport;
import com.huawei.emailcommon.utility.HwUtils;

import java.net.URISyntaxException;
import java.util.Locale;
import java.util.Stack;

/**
 * Headless fragment to handle the threaded communication required to validate account settings
 * candidates.
 */
public class AccountCheckSettingsFragment extends Fragment {
    private static final String TAG = "AccountCheckSettingsFragment";

    /**
     * Domains whose outgoing server check is retried when opening the sender fails.
     */
    private static final String[] NEED_RETRY_DOMAIN = new String[] {
        "hotmail.com",
        "hotmail.ca",
        "live.cn",
        "live.com",
        "live.ca",
        "outlook.com",
        "msn.com",
        "msn.cn",
        "msn.ca",
        "126.com"
    };

    /**
     * A headless callback fragment that is retained across the activity lifecycle. Up-calls are
     * directed to the "current" parent, respectively listed below.
     */
    public interface Callback {
        // The email was checked successfully
        void onCheckSettingsComplete();
        // Checking settings failed
        // * String [optional] may be error details
        void onCheckSettingsError(int errorCode, String message, String helpUrl,
                String emailAddress);
        // Checking required a security policy change to proceed; request user acceptance & retry
        // * String contains the server host name
        void onCheckSettingsSecurityRequired(String cause);
        // The email was waiting for the user to re-enter the password
        // loginFlag 0: re-login succeeded; loginFlag 1: re-login failed
        void onCheckSettingsReloginComplete(int loginFlag);
        // reslutCode 0: a host auth was discovered; 1: nothing was discovered
        void onCheckSettingsAutoDiscoverComplete(int reslutCode);
    }

    // UI support
    private String mEmailAddress;
    private int mState = 0;
    private MessagingException mProgressException;
    private boolean mIsPaused = false;

    // Async task
    private AccountCheckTask mAccountCheckTask;
    private int mMode;
    private boolean mIsAttached;

    // Mode bits of the check
    private static final int CHECK_INCOMING = 1;
    private static final int CHECK_OUTGOING = 2;
    private static final int CHECK_AUTODISCOVER = 4;
    private static final int CHECK_USER_DEFINED = 0x10;

    /**
     * Return a headless fragment, attached and ready to receive callbacks
     * @param mode mode bits to provide to AccountChecker
     */
    public static AccountCheckSettingsFragment newInstance(int mode) {
        AccountCheckSettingsFragment f = new AccountCheckSettingsFragment();
        Bundle b = new Bundle(1);
        b.putInt("mode", mode);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Make this headless fragment retained across configuration changes
        setRetainInstance(true);
        mMode = getArguments().getInt("mode");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mIsAttached = true;
        if (mAccountCheckTask == null) {
            SetupDataFragment.SetupDataContainer container = (SetupDataFragment.SetupDataContainer) getActivity();
            mAccountCheckTask = (AccountCheckTask) new AccountCheckTask(getActivity()
                    .getApplicationContext(), this, mMode,
                    container.getSetupData()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        //  resume showing the progress dialog if necessary
        mIsPaused = false;
        if (mState != 0) {
            reportProgress(mState, mProgressException);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mIsPaused = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mAccountCheckTask != null) {
            Utility.cancelTaskInterrupt(mAccountCheckTask);
            mAccountCheckTask = null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mIsAttached = false;
    }

    /**
     * The worker (headless) task for checking account settings.  This doesn't touch any UI.
     */
    private static class AccountCheckTask extends AsyncTask<Void, Integer, MessagingException> {

        final Context mContext;
        final AccountCheckSettingsFragment mCallback;
        final SetupDataFragment mSetupData;
        final int mMode;
        final Account mAccount;
        String mStoreHost;
        final String mCheckPassword;
        final String mCheckEmail;

        AccountCheckTask(Context context, AccountCheckSettingsFragment callback, int mode,
                SetupDataFragment setupData) {
            mContext = context;
            mCallback = callback;
            mMode = mode;
            mSetupData = setupData;
            mAccount = mSetupData.getAccount();
            // The account or mHostAuthRecv may be null
            if (mAccount != null && mAccount.mHostAuthRecv != null) {
                mStoreHost = mAccount.mHostAuthRecv.mAddress;
                mCheckPassword = mAccount.mHostAuthRecv.mPassword;
            } else {
                LogUtils.debug(TAG, "AccountCheckTask checkAccount or mHostAuthRecv is null");
                mStoreHost = "";
                mCheckPassword = "";
            }
            // Make a safe mCheckEmail
            if (mAccount != null) {
                mCheckEmail = mAccount.mEmailAddress;
            } else {
                LogUtils.debug(TAG, "AccountCheckTask checkAccount is null ");
                mCheckEmail = "";
            }
            mCallback.setEmailAddress(mCheckEmail);
        }

        private boolean shouldReloginForServerReason(MessagingException ex,
                            int loginFailedTimes) {
            // A failure caused by the server is tried at most twice
            if (loginFailedTimes >= 2) {
                return false;
            }

            return HwUtils.isServerReasonCauseLoginFailed(ex, mAccount.mEmailAddress);
        }

        /**
         * Whether the check should be retried with the next configuration of the provider.
         */
        private boolean shouldRetryNextConfiguration(MessagingException exception) {
            if (exception == null) {
                LogUtils.debug(TAG, "shouldRetryAnotherProtocol-> MessagingException is null, return false;");
                return false;
            }

            int exceptionType = exception.getExceptionType();
            if (shouldTryTrustAllCertificates(exceptionType, mSetupData.getLastExceptionMode(), mAccount)) {
                return false;
            }

            // Only these exception types are retried, other exceptions stop the retry
            boolean exceptionToRetry = exceptionType == MessagingException.IOERROR
                || exceptionType == MessagingException.UNSPECIFIED_EXCEPTION
                || exceptionType == MessagingException.AUTHENTICATION_FAILED
                || exceptionType == MessagingException.CERTIFICATE_VALIDATION_ERROR;
            if (!exceptionToRetry) {
                return false;
            }

            // If mCheckEmail is abc@@test.com etc, split("@") will not = 2.
            String[] mailParts = mCheckEmail.split("@");
            if (mailParts.length != 2) {
                LogUtils.debug(TAG, "shouldRetryAnotherProtocol->mCheckEmail is illegal, return false;");
                return false;
            }

            // Yahoo accounts are not retried
            if (mailParts[1].toLowerCase(Locale.ENGLISH).contains("yahoo")) {
                return false;
            }

            // User defined configurations are not retried
            if ((mMode & CHECK_USER_DEFINED) != 0) {
                return false;
            }

            // Retry only for a valid email address
            boolean shouldRetry = AccountSettingsUtils.EMAIL_VALIDATOR.isValid(mCheckEmail.trim());
            if (shouldRetry) {
                LogUtils.debug(TAG, "shouldRetryAnotherProtocol->shouldRetry==true;");
            }

            return shouldRetry;
        }

        /**
         * Update provider incoming using template.
         * @param currentIndex   the Index of mail_service_list which need to retry
         *
         * @return update result
         */
        private boolean updateProviderForRetry(int currentIndex) {
            if (!(mCallback.getActivity() instanceof AccountSetupFinal)) {
                LogUtils.warn(TAG, "updateProviderForRetry->mCallback.getActivity() is not AccountSetupFinal, return.");
                return false;
            }

            VendorPolicyLoader.Provider provider = ((AccountSetupFinal) mCallback.getActivity()).getProvider();
            if (provider == null) {
                LogUtils.debug(TAG, "updateProviderForRetry->provider is null, return.");
                return false;
            }

            if (provider.incomingUriTemplateList.size() <= currentIndex) {
                LogUtils.debug(TAG, "updateProviderForRetry->all incoming are retried, return.");
                return false;
            }

            String previousUri = provider.incomingUri;
            String userName = mSetupData.getUser();
            String password = mSetupData.getPassword();
            if (userName == null) {
                userName = "";
            }

            try {
                boolean isEwsIncoming = mSetupData.isEasAccount();
                provider.restoreTemplate(currentIndex);
                provider.expandTemplates(mCheckEmail, userName, isEwsIncoming);
                if (TextUtils.equals(previousUri, provider.incomingUri)) {
                    // Nothing new to try
                    LogUtils.info(TAG, "updateProviderForRetry->IncomingUri is not changed, return.");
                    return false;
                }

                HostAuth recvAuth = mAccount.getOrCreateHostAuthRecv(mContext);
                recvAuth.setHostAuthFromString(provider.incomingUri);
                recvAuth.setLogin(provider.incomingUsername, password);
                HostAuth sendAuth = mAccount.getOrCreateHostAuthSend(mContext);
                sendAuth.setHostAuthFromString(provider.outgoingUri);
                sendAuth.setLogin(provider.outgoingUsername, password);
                mSetupData.setIncomingProtocol(mContext, recvAuth.mProtocol);
                AccountSetupFinal.setDefaultsForProtocol(mContext, mSetupData);

                LogUtils.debug(TAG, "updateProviderForRetry->update protcol success. recvAuth:" + recvAuth);
                return true;
            } catch (URISyntaxException e) {
                LogUtils.warn(TAG, "imappop3issue->AccountCheckTask->doInBackground->ex:", e);
            }
            return false;
        }

        @Override
        protected MessagingException doInBackground(Void... params) {
            if (mMode == CHECK_INCOMING || mMode == CHECK_OUTGOING) {
                return checkIncomingAndOutgoing(mMode);
            }

            Stack<MessagingException> stackMessagingException = new Stack<>();
            MessagingException result = new MessagingException(102);

            if (hasIncoming() && hasOutgoing()) {
                int tryTimes = 0;
                int loginFailedTimes = 0;
                while (true) {
                    LogUtils.debug(TAG, "AccountCheckTask->doInBackground->hasIncoming() && hasOutgoing() " + tryTimes);
                    result = checkIncomingAndOutgoing(mMode);
                    if (result != null && result.getExceptionType() == 20) {
                        // The user stopped the re-login
                        return result;
                    }
                    stackMessagingException.push(result);
                    loginFailedTimes++;

                    // A failure caused by the server may be temporary, so try again
                    if (shouldReloginForServerReason(result, loginFailedTimes)) {
                        // try again
                        continue;
                    }

                    // Retry with the next configuration of the provider
                    if (shouldRetryNextConfiguration(result)) {
                        tryTimes++;
                        if (updateProviderForRetry(tryTimes)) {
                            continue;
                        }
                    }
                    break;
                }
            }

            if (shouldAutodiscover(result)) {
                result = checkAutodiscover(mMode);
                boolean auto = updateHostAuthAfterAutoDiscover(result);
                if (auto) {
                    LogUtils.debug(TAG, "doInBackground->checkIncomingAfterAutoDiscover->check cincoming, %s", "-easautodiscover-");
                    result = checkIncomingAndOutgoing(CHECK_INCOMING);
                    stackMessagingException.push(result);
                } else {
                    // Report the autodiscover result directly
                    if (result != null) {
                        return result;
                    } else {
                        LogUtils.info(TAG, "doInBackground->autoResult is null.");
                    }
                }
            }

            if (stackMessagingException.size() == 0) {
                LogUtils.warn(TAG, "doInBackground->no result.");
                return new MessagingException(102);
            }
            return stackMessagingException.pop();
        }

        private boolean hasIncoming() {
            return (mMode & CHECK_INCOMING) != 0;
        }

        private boolean hasOutgoing() {
            return (mMode & CHECK_OUTGOING) != 0;
        }

        private boolean hasAutodiscover() {
            return (mMode & CHECK_AUTODISCOVER) != 0;
        }

        private boolean shouldAutodiscover(MessagingException result) {
            return result != null
                && hasAutodiscover()
                && result.getExceptionType() == 102;
        }

        private MessagingException checkAutodiscover(int mode) {
            if ((mode & CHECK_AUTODISCOVER) != 0) {
                try {
                    // If we've been canceled, bail out
                    if (isCancelled()) {
                        return null;
                    }
                    publishProgress(AccountCheckSettingsFragment.STATE_AUTODISCOVER_BEGIN);
                    String login;
                    if (mAccount.mHostAuthRecv != null) {
                        login = mAccount.mHostAuthRecv.mLogin;
                    } else {
                        login = mCheckEmail;
                    }
                    LogUtils.debug(TAG, "AccountCheckTask->checkAutodiscover->Begin auto-discover for mCheckEmail:" + mCheckEmail + ";login:" + login + " ;-easautodiscover-");
                    Store store = Store.getInstance(mAccount, mContext);
                    Bundle result = store.autoDiscover(mContext, mCheckEmail, login, mCheckPassword);
                    return parseAutoDiscoverResult(result);
                } catch (MessagingException e) {
                    LogUtils.warn(TAG, "doInBackground->ex:" + e.getMessage(), e);
                    return e;
                }
            }
            return null;
        }

        private MessagingException parseAutoDiscoverResult(Bundle result) {
            if (result == null) {
                LogUtils.debug(TAG, "AccountCheckTask->checkAutodiscover->result == null, return ;-easautodiscover-");
                return new AutoDiscoverResults(false, null);
            } else {
                int errorCode = result.getInt("autodiscover_error_code");
                LogUtils.debug(TAG, "AccountCheckTask->checkAutodiscover:errorCode:" + errorCode);
                if (errorCode == MessagingException.AUTODISCOVER_AUTHENTICATION_FAILED) {
                    LogUtils.debug(TAG, "AccountCheckTask->checkAutodiscover->errorCode == AUTODISCOVER_AUTHENTICATION_FAILED, return ;-easautodiscover-");
                    return new AutoDiscoverResults(true, null);
                } else if (errorCode == 20) {
                    return new MessagingException(20);
                } else if (errorCode != MessagingException.NO_ERROR) {
                    LogUtils.debug(TAG, "AccountCheckTask->checkAutodiscover->errorCode != NO_ERROR, return ;-easautodiscover-");
                    return new AutoDiscoverResults(false, null);
                } else {
                    LogUtils.debug(TAG, "AccountCheckTask->doInBackground->errorCode == MessagingException.NO_ERROR, -easautodiscover-");
                    HostAuthCompat serverRecvEntry = result.getParcelable("autodiscover_host_auth");
                    if (serverRecvEntry != null) {
                        HostAuth hostAuth = serverRecvEntry.toHostAuth();
                        LogUtils.debug(TAG, "AccountCheckTask->doInBackground->errorCode == MessagingException.NO_ERROR, hostAuth:" + hostAuth + "-easautodiscover-");
                        return new AutoDiscoverResults(false, hostAuth);
                    } else {
                        LogUtils.debug(TAG, "AccountCheckTask->doInBackground->errorCode == MessagingException.NO_ERROR, hostAuth:null;-easautodiscover-");
                        return new AutoDiscoverResults(false, null);
                    }
                }
            }
        }

        private MessagingException checkIncomingAndOutgoing(int mode) {
            int checkStep = 0;
            try {
                if ((mode & CHECK_INCOMING) != 0) {
                    if (isCancelled()) {
                        return null;
                    }
                    checkStep = CHECK_INCOMING;
                    MessagingException potentialResult = checkIncoming();
                    if (potentialResult != null) {
                        mSetupData.setLastExceptionMode(CHECK_INCOMING);
                        return potentialResult;
                    }
                }
                String protocol = mAccount.mHostAuthRecv.mProtocol;
                EmailServiceUtils.EmailServiceInfo serviceInfo = EmailServiceUtils.getServiceInfo(mContext, protocol);
                if (((mode & CHECK_OUTGOING) != 0) && serviceInfo != null && serviceInfo.usesSmtp) {
                    if (isCancelled()) {
                        return null;
                    }
                    checkStep = CHECK_OUTGOING;
                    checkOutgoing();
                }
            } catch (MessagingException ex) {
                LogUtils.warn(TAG, "doInBackground->ex:" + ex.getMessage(), ex);
                mSetupData.setLastExceptionMode(checkStep);
                return ex;
            } catch (Exception e) {
                LogUtils.warn(TAG, "doInBackground Unknown exception");
                return new MessagingException(0);
            }
            return null;
        }

        private MessagingException checkIncoming() throws MessagingException {
            LogUtils.debug(TAG, "AccountCheckTask.doInBackground()->-setupemail-->Begin check of incoming email settings->");
            publishProgress(AccountCheckSettingsFragment.STATE_CHECK_INCOMING);
            // Talk directly to the store to check the incoming settings
            Store store = Store.getInstance(mAccount, mContext);
            Bundle bundle = store.checkSettings();
            if (bundle == null) {
                LogUtils.debug(TAG, "AccountCheckTask.doInBackground()->-setupemail-->return bundle is null.");
                return new MessagingException(0);
            }
            mAccount.mProtocolVersion = bundle.getString("validate_protocol_version");
            LogUtils.debug(TAG, "AccountCheckTask.doInBackground()->-setupemail-->mProtocolVersion:" + mAccount.mProtocolVersion);
            // Mark accounts on exchange 2007 or above
            if (mSetupData.isEasAccount() && HwUtils.isEx2007OrAbove(mAccount.mProtocolVersion)) {
                mAccount.mFlags |= 0x80;
                mAccount.mFlags |= 0x800;
                mAccount.mFlags |= 0x1000;
                LogUtils.debug(TAG, "AccountCheckTask.doInBackground()->-setupexchange-->update mAccount.mFlags for exchange 2007 or above:" + mAccount.mFlags);
            }
            int resultCode = bundle.getInt(
                    "validate_result_code");
            if (resultCode == 20) {
                throw new MessagingException(20);
            }
            LogUtils.debug(TAG, "AccountCheckTask.doInBackground()->-setupemail-->resultCode from bundle:" + resultCode
                + "; resultCodeString:" + MessagingException.getExceptionString(resultCode));
            // Use the redirected incoming server address if any
            String redirect = bundle.getString("validate_redirect_address", null);
            if (redirect != null) {
                mAccount.mHostAuthRecv.mAddress = redirect;
                LogUtils.debug(TAG, "AccountCheckTask.doInBackground()->-setupemail-->update mAccount.mFlags for exchange 2007 or above:" + mAccount.mFlags);
            }

            // A saved account does not report the security policy requirement
            if (resultCode == MessagingException.SECURITY_POLICIES_REQUIRED && mAccount.isSaved()) {
                LogUtils.debug(TAG, "AccountCheckTask.doInBackground()->-setupemail-->modify to NO_ERROR.");
                resultCode = MessagingException.NO_ERROR;
            }

            return parseCheckIncomingResultCode(resultCode, bundle);
        }

        private MessagingException parseCheckIncomingResultCode(int resultCode, Bundle bundle) {
            String errorMsg = "";
            MessagingException resultMsgEx;
            // Obtain the policy set (if any) from the result bundle
            if (resultCode == MessagingException.SECURITY_POLICIES_REQUIRED) {
                LogUtils.debug(TAG,
                    "AccountCheckTask ->%s->set policy ", "-setupemail-");
                if (bundle.containsKey("validate_policy_set")) {
                    Parcelable p = bundle.getParcelable("validate_policy_set");
                    if (p instanceof Policy) {
                        mSetupData.setPolicy((Policy) p);
                    }
                }
                resultMsgEx = new MessagingException(resultCode, mStoreHost);
            } else if (resultCode == MessagingException.SECURITY_POLICIES_UNSUPPORTED) {
                LogUtils.debug(TAG,
                        "AccountCheckTask->%s->SECURITY_POLICIES_UNSUPPORTED", "-setupemail-");

                String[] unsupportedDataArray = getUnsupportData(bundle);
                resultMsgEx = new MessagingException(resultCode, mStoreHost, unsupportedDataArray);
            } else if (resultCode == MessagingException.ACCESS_DENIED) {
                LogUtils.debug(TAG,
                        "AccountCheckTask->%s->ACCESS_DENIED", "-setupemail-");
                errorMsg = mContext.getResources()
                        .getString(R.string.account_setup_failed_no_hw_permission_new);
                resultMsgEx = new MessagingException(resultCode, errorMsg);
            } else if (resultCode != MessagingException.NO_ERROR) {
                errorMsg =
                        bundle.getString("validate_error_message", "");
                LogUtils.debug(TAG,
                        "AccountCheckTask->%s->not NO_ERROR", "-setupemail-");
                resultMsgEx = new MessagingException(resultCode, errorMsg);
            } else {
                LogUtils.warn(TAG,
                        "unknown result code %d", resultCode);
                return null;
            }
            return resultMsgEx;
        }

        /**
         * getUnsupportData.
         * @param bundle return by checkSettings()
         * @return String[]
         */
        private String[] getUnsupportData(Bundle bundle) {
            String[] unsupportedDataArray;
            if (bundle.containsKey("validate_policy_set")) {
                Parcelable policyParcelable =
                        bundle.getParcelable("validate_policy_set");
                if (policyParcelable instanceof Policy) {
                    Policy policy = (Policy) policyParcelable;
                    unsupportedDataArray =
                            policy.mProtocolPoliciesUnsupported.split("\u0001");
                } else {
                    unsupportedDataArray = new String[] {};
                }
            } else {
                unsupportedDataArray = new String[] {};
            }
            return unsupportedDataArray;
        }

        private void checkOutgoing() throws MessagingException {
            LogUtils.debug(TAG,
                    "Begin check of outgoing email settings");
            publishProgress(STATE_CHECK_OUTGOING);
            Sender sender = Sender.getInstance(mContext, mAccount);
            sender.close();
            int maxRetryTimes = 10;
            String[] mailParts = mAccount.mEmailAddress.split("@");
            if (mailParts.length == 2 && needToRetryCheckOutgoingServer(mailParts[1])) {
                for (int k = 0; k < maxRetryTimes; k++) {
                    try {
                        sender.open();
                        break;
                    } catch (CertificateValidationException e) {
                        if (k == (maxRetryTimes - 1)) {
                            throw e;
                        }
                    } catch (MessagingException e) {
                        if (k == (maxRetryTimes - 1)) {
                            throw e;
                        }
                    }
                }
            } else {
                sender.open();
            }
            sender.close();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            if (isCancelled()) {
                return;
            }
            mCallback.reportProgress(progress[0], null);
        }

        @Override
        protected void onPostExecute(MessagingException result) {
            if (isCancelled()) {
                return;
            }
            boolean isRelogin = ReLoginDialog.getIsRelogin();
            ReLoginDialog.setIsRelogin(false);
            if (result == null) {
                if (isRelogin) {
                    mCallback.reportProgress(AccountCheckSettingsFragment.STATE_RELOGIN_OK, null);
                } else {
                    mCallback.reportProgress(AccountCheckSettingsFragment.STATE_CHECK_OK, null);
                }
            } else {
                int newState = AccountCheckSettingsFragment.STATE_CHECK_ERROR;
                int resultCode = result.getExceptionType();
                if (resultCode == MessagingException.SECURITY_POLICIES_REQUIRED) {
                    newState = AccountCheckSettingsFragment.STATE_SECURITY_POLICIES_REQUIRED;
                } else if (resultCode == MessagingException.AUTODISCOVER_AUTHENTICATION_FAILED) {
                    newState = AccountCheckSettingsFragment.STATE_AUTODISCOVER_AUTH_FAILED;
                } else if (resultCode == MessagingException.ACCESS_DENIED) {
                    if (mAccount != null) {
                        String domain[] = mAccount.mEmailAddress.split("@");
                        if (domain.length == 2 && "corp.example".equals(domain[1])) {
                            newState = AccountCheckSettingsFragment.STATE_NO_HUAWEI_PERMISSION;
                        }
                    }
                } else if (resultCode == 20) {
                    newState = AccountCheckSettingsFragment.STATE_USER_STOP_RELOGIN;
                } else if (resultCode == MessagingException.AUTODISCOVER_AUTHENTICATION_RESULT) {
                    newState = AccountCheckSettingsFragment.STATE_AUTODISCOVER_RESULT;
                } else {
                    if (isRelogin) {
                        newState = AccountCheckSettingsFragment.STATE_RELOGIN_FAIL;
                    }
                }
                mCallback.reportProgress(newState, result);
            }
        }

        private boolean updateHostAuthAfterAutoDiscover(MessagingException result) {
            LogUtils.debug(TAG, "updateHostAuthAfterAutoDiscover->%s", "-easautodiscover-");
            if (result instanceof AutoDiscoverResults) {
                HostAuth autoDiscoverResult = ((AutoDiscoverResults) result).mHostAuth;
                if (autoDiscoverResult != null) {
                    return updateHostAuthAfterAutoDiscoverSuccess(autoDiscoverResult);
                } else {
                    LogUtils.debug(TAG, "updateHostAuthAfterAutoDiscover->hostAuth is null, %s", "-easautodiscover-");
                }
            }
            return false;
        }
        /**
         * update remote auth hostauth result from autoDiscover.
         */
        private boolean updateHostAuthAfterAutoDiscoverSuccess(HostAuth autoDiscoverResult) {
            LogUtils.debug(TAG, "updateHostAuthAfterAutoDiscoverSuccess->-easautodiscover-");
            boolean updateStatus = false;
            if (autoDiscoverResult == null) {
                LogUtils.warn(TAG, "updateHostAuthAfterAutoDiscoverSuccess->autoDiscoverResult is null, return.-easautodiscover-");
                return updateStatus;
            }

            Account account = mSetupData.getAccount();
            LogUtils.debug(TAG, "updateHostAuthAfterAutoDiscoverSuccess->old: account.mHostAuthRecv:" + account.mHostAuthRecv + " ;-easautodiscover-");

            if (TextUtils.equals(account.mHostAuthRecv.mAddress, autoDiscoverResult.mAddress)
                && TextUtils.equals(account.mHostAuthRecv.mLogin, autoDiscoverResult.mLogin)) {
                LogUtils.warn(TAG, "updateHostAuthAfterAutoDiscoverSuccess->mAddress and mLogin are same, return.-easautodiscover-");
                return updateStatus;
            }

            // set account login&incoming
            HostAuth recvAuth = account.mHostAuthRecv;
            recvAuth.mAddress = autoDiscoverResult.mAddress;
            recvAuth.mLogin = autoDiscoverResult.mLogin;
            mStoreHost = account.mHostAuthRecv.mAddress;
            LogUtils.debug(TAG, "updateHostAuthAfterAutoDiscoverSuccess->new: autoDiscoverResult:" + autoDiscoverResult + " ;-easautodiscover-");
            updateStatus = true;
            return updateStatus;
        }
    }

    /**
     * Carries the autodiscover result back as an exception.
     */
    private static class AutoDiscoverResults extends MessagingException {
        private static final long serialVersionUID = 1L;

        private final HostAuth mHostAuth;

        AutoDiscoverResults(boolean authFailedFromAutodiscover, HostAuth hostAuth) {
            super(null);

            if (authFailedFromAutodiscover) {
                this.mExceptionType = MessagingException.AUTODISCOVER_AUTHENTICATION_FAILED;
            } else {
                this.mExceptionType = MessagingException.AUTODISCOVER_AUTHENTICATION_RESULT;
            }
            mHostAuth = hostAuth;
        }

    }

    // UI update states
    private static final int STATE_START = 0;
    private static final int STATE_AUTODISCOVER_BEGIN = 1;
    private static final int STATE_CHECK_INCOMING = 2;
    private static final int STATE_CHECK_OUTGOING = 3;
    private static final int STATE_CHECK_OK = 4;
    private static final int STATE_SECURITY_POLICIES_REQUIRED = 5;
    private static final int STATE_CHECK_ERROR = 6;
    private static final int STATE_AUTODISCOVER_AUTH_FAILED = 7;
    private static final int STATE_AUTODISCOVER_RESULT = 8;
    private static final int STATE_RELOGIN_FAIL = 9;
    private static final int STATE_RELOGIN_OK = 10;
    private static final int STATE_USER_STOP_RELOGIN = 11;
    private static final int STATE_NO_HUAWEI_PERMISSION = 12;

    /**
     * {@link AccountCheckTask} will break up the validation work into distinct sections,
     * which are reported here as progress, followed by the final state and the
     * exception that caused the report, if any
     */
    private void reportProgress(int newState, MessagingException ex) {
        mState = newState;
        mProgressException = ex;
        // If we are attached, we'll try to report progress.  If not, we'll hold
        // onto the state and wait for a resume
        if (mIsAttached && !mIsPaused) {
            FragmentManager fm = getFragmentManager();
            LogUtils.debug(TAG, "reportProgress->-setupemail-newState : " + newState);
            switch (newState) {
                case STATE_CHECK_OK:
                    getCallbackTarget().onCheckSettingsComplete();
                    break;
                case STATE_SECURITY_POLICIES_REQUIRED:
                    callbackCheckSecurityRequired(ex);
                    break;
                case STATE_CHECK_ERROR:
                case STATE_AUTODISCOVER_AUTH_FAILED:
                    if (ex == null) {
                        LogUtils.debug(TAG, "reportProgress->newState : " + newState + " ex is null");
                        break;
                    }
                    showDialogWhenError(ex);
                    break;
                case STATE_AUTODISCOVER_RESULT:
                    callbackWhenGetDiscoverResult(ex);
                    break;
                case STATE_RELOGIN_FAIL:
                    getCallbackTarget().onCheckSettingsReloginComplete(1);
                    break;
                case STATE_RELOGIN_OK:
                    getCallbackTarget().onCheckSettingsReloginComplete(0);
                    break;
                case STATE_USER_STOP_RELOGIN:
                    getCallbackTarget().onCheckSettingsError(20, "", null, mEmailAddress);
                    break;
                case STATE_NO_HUAWEI_PERMISSION:
                    showDialogWhenHwPermissionDeny();
                    break;
                default:
                    LogUtils.debug(TAG, "reportProgress->-setupemail-->default");
                    CheckSettingsProgressDialogFragment progressFragment =
                            (CheckSettingsProgressDialogFragment)
                            fm.findFragmentByTag("CheckProgressDialog");
                    if (progressFragment != null) {
                        progressFragment.updateProgress(mState);
                    }
                    break;
            }
        }
    }

    private void callbackCheckSecurityRequired(MessagingException ex) {
        if (ex != null) {
            String hostName = ex.getMessage();
            if (hostName != null) {
                hostName = hostName.trim();
            }
            LogUtils.debug(TAG, "-setupemail-->hostName:" + hostName);
            getCallbackTarget().onCheckSettingsSecurityRequired(hostName);
        }
    }

    private void showDialogWhenError(MessagingException ex) {
        // All checkSettings failed will come here
        SetupDataFragment setupData = ((SetupDataFragment.SetupDataContainer) getActivity()).getSetupData();
        boolean isEwsIncoming = setupData.isEasAccount();
        int reason;
        String errorMessage;
        boolean isAuthFailedMessage = ex.isShowAuthFailedMessage(isEwsIncoming);
        Account account = setupData.getAccount();
        String suffix;
        if (account == null) {
            suffix = "no suffix";
        } else {
            suffix = HwUtils.getAddressSuffix(account.getEmailAddress());
        }
        String helpUrl = null;
        boolean tryTrustAllCertificates =
                shouldTryTrustAllCertificates(
                        ex.getExceptionType(), setupData.getLastExceptionMode(), account);
        // There's a AUTHENTICATION_FAILED, othewise use the common one
        if (isAuthFailedMessage && account!= null) {
            helpUrl = getHelpUrl(setupData.getIncomingSvrAddress(getActivity()));
            errorMessage = getAuthFailedErrorMessage(helpUrl, suffix, account);
        } else {
            final String reasonArgument;
            if (ex.getExceptionType() == MessagingException.SECURITY_POLICIES_UNSUPPORTED) {
                reasonArgument = getUnsupportedPoliciesString(getContext(), ex);
            } else {
                reasonArgument = null;
            }
            int errorResId = CheckSettingsErrorDialogFragment.getErrorId(getActivity(), ex,
                    isEwsIncoming, tryTrustAllCertificates);
            if(reasonArgument != null) {
                errorMessage = getContext().getResources().getString(errorResId, reasonArgument);
            } else {
                errorMessage = getContext().getResources().getString(errorResId);
            }
        }

        reason = CheckSettingsErrorDialogFragment.getReasonFromException(ex, tryTrustAllCertificates);
        // Failure type for the big data report
        int setupFailedType = reason == 1 ? 2 : 3;
        if (getActivity() instanceof AccountSetupFinal) {
            boolean isManuallyLogin = ((AccountSetupFinal)getActivity()).isManualLogin();
            EmailBigDataReport.reportSetupFailed(getActivity(), setupFailedType, suffix, isManuallyLogin ? 1 : 0);
        }
        getCallbackTarget().onCheckSettingsError(reason, errorMessage,
                helpUrl, mEmailAddress);
    }

    private void callbackWhenGetDiscoverResult(MessagingException ex) {
        if (ex != null) {
            if (ex instanceof AutoDiscoverResults) {
                HostAuth autoDiscoverResult = ((AutoDiscoverResults) ex).mHostAuth;
                getCallbackTarget().onCheckSettingsAutoDiscoverComplete(
                        autoDiscoverResult != null ? 0 : 1);
            }
        } else {
            LogUtils.debug(TAG, "-setupemail-->STATE_AUTODISCOVER_RESULT,ex is null");
        }
    }

    private void showDialogWhenHwPermissionDeny() {
        int reason;
        int messageId;
        if (isWeLinkAvilible(getActivity())) {
            reason = 5;
            messageId = R.string.account_setup_failed_no_hw_permission_open_welink_fmt;
        } else {
            reason = 4;
            messageId = R.string.account_setup_failed_no_hw_permission_welink;
        }
        getCallbackTarget().onCheckSettingsError(reason, getResources().getString(messageId),
                getHelpUrlById(R.string.help_url_huawei), mEmailAddress);
    }

    private String getHelpUrl(String incomingSvrAddress){
        LogUtils.debug(TAG, "getHelpUrl->incomingSvrAddress:" + HwUtils.convertAddress(incomingSvrAddress));
        String helpUrl = "";
        // help url of sina
        if (incomingSvrAddress.toLowerCase(Locale.ENGLISH).contains(".sina.")) {
            helpUrl = getHelpUrlById(R.string.help_url_sina);
        }
        // help url of qq
        if (incomingSvrAddress.toLowerCase(Locale.ENGLISH).contains(".qq.")) {
            helpUrl = SetupUtil.getHelpUrlQq(getContext());
        }
        // help url of aliyun
        if (incomingSvrAddress.toLowerCase(Locale.ENGLISH).contains(".aliyun.")) {
            helpUrl = getHelpUrlById(R.string.help_url_aliyun);
        }
        // help url of netease
        if(HwUtils.isNetEaseMail(incomingSvrAddress)){
            helpUrl = SetupUtil.getHelpUrlNetease(getContext());
        }
        // help url of yahoo
        if (incomingSvrAddress.toLowerCase(Locale.ENGLISH).contains(".yahoo.")) {
            Locale locale = Locale.getDefault();
            if (locale.getLanguage().equals(new Locale("zh").getLanguage())) {
                helpUrl = getHelpUrlById(R.string.help_url_yahoo);
            } else if (locale.getLanguage().equals(new Locale("fr").getLanguage())) {
                helpUrl = getHelpUrlById(R.string.help_url_yahoo_french);
            } else {
                helpUrl = getHelpUrlById(R.string.help_url_yahoo_english);
            }
        }
        return helpUrl;
    }

    private String getHelpUrlById(int id) {
        return HwUtils.getConfigByKey(getContext(), id);
    }

    private boolean isYahooHelpUrl(String helpUrl) {
        return helpUrl.equals(getHelpUrlById(R.string.help_url_yahoo))
                || helpUrl.equals(getHelpUrlById(R.string.help_url_yahoo_english))
                || helpUrl.equals(getHelpUrlById(R.string.help_url_yahoo_french));
    }

    private String getAuthFailedErrorMessage(String helpUrl, String suffix, Account account) {
        String authFailedErrorMessage;
        if (TextUtils.isEmpty(helpUrl) || account.isEasAccount(getContext())) {
            int id = SetupUtil.getAuthFailedMessageId(getActivity(), account);
            authFailedErrorMessage = getContext().getResources().getString(id);
        } else {
            if (helpUrl.equals(SetupUtil.getHelpUrlQq(getContext()))) {
                authFailedErrorMessage = getContext().getResources().getString(
                        R.string.email_login_failed_reason, 1, 2,
                        getContext().getResources().getString(R.string.email_qq),
                        getContext().getResources().getString(R.string.authcode_login_tip));
            } else if (helpUrl.equals(SetupUtil.getHelpUrlNetease(getContext()))) {
                authFailedErrorMessage = getNeteaseAuthFailedMessage(suffix);
            } else if (helpUrl.equals(SetupUtil.getHelpUrlSina(getContext()))) {
                authFailedErrorMessage = getContext().getResources().getString(
                        R.string.email_login_failed_reason, 1, 2,
                        getContext().getResources().getString(R.string.email_login_sina),
                        getContext().getResources().getString(R.string.authcode_login_tip));
            } else if (isYahooHelpUrl(helpUrl)) {
                authFailedErrorMessage = getContext().getResources().getString(
                        R.string.email_login_faild_reason_yahoo, 1, 2);
            } else {
                // Handle other manufacture.
                authFailedErrorMessage = getContext().getResources().getString(
                        R.string.account_setup_failed_protocol_config_closed_message, "");
                if (authFailedErrorMessage.endsWith(System.lineSeparator())) {
                    authFailedErrorMessage = authFailedErrorMessage.substring(0, authFailedErrorMessage.length() - 1);
                }
            }
            LogUtils.debug(TAG,
                    "reportProgress->isShowAuthFailedMessage=true;,helpUrl:" + helpUrl);
        }
        return authFailedErrorMessage;
    }

    private String getNeteaseAuthFailedMessage(String suffix) {
        String errorStr = "";
        if (suffix.contains("126.com")) {
            errorStr = getContext().getResources().getString(
                    R.string.email_login_failed_reason, 1, 2,
                    getContext().getResources().getString(R.string.email_126),
                    getContext().getResources().getString(R.string.authcode_login_tip));
        } else if (suffix.contains("163.com")){
            errorStr =  getContext().getResources().getString(
                    R.string.email_login_failed_reason, 1, 2,
                    getContext().getResources().getString(R.string.email_163),
                    getContext().getResources().getString(R.string.authcode_login_tip));
        } else {
            LogUtils.warn(TAG, "getNeteaseAuthFailedMessage->should never go here!");
        }
        return errorStr;
    }

    private String getUnsupportedPoliciesString(Context context, MessagingException ex) {
        Object clientData = ex.getExceptionData();
        if (!(clientData instanceof String[])) {
            LogUtils.warn(TAG, "No data for unsupported policies?");
            return "";
        }
        String[] unsupportedPolicies = (String[]) clientData;
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String unsupportedPolicy : unsupportedPolicies) {
            if (first) {
                first = false;
            } else {
                // Use a comma and a space; this should work in all languages
                sb.append(", ");
            }
            sb.append(unsupportedPolicy);
        }
        return sb.toString();
    }

    public static boolean shouldTryTrustAllCertificates(int result, int mode, Account account) {
        if (account == null) {
            return false;
        }
        boolean isEas = HwUtils.isEasAccount(account.mHostAuthRecv.mProtocol);
        // 8 is the trust all certificates flag of the host auth
        boolean isCertificate =
                (account.mHostAuthRecv.mFlags & HostAuth.FLAG_TRUST_ALL) != 0;
        boolean isOutCertificate = !isEas && (account.mHostAuthSend.mFlags & HostAuth.FLAG_TRUST_ALL) != 0;
        if (isEas) {
            if (result == MessagingException.GENERAL_SECURITY && (mode & CHECK_INCOMING) != 0 && !isCertificate) {
                LogUtils.info(TAG, "The eas incoming should try trust all certificates");
                return true;
            }
            return false;
        } else {
            boolean shouldTry = false;
            if (result == MessagingException.CERTIFICATE_VALIDATION_ERROR && (mode & CHECK_INCOMING) != 0 && !isCertificate) {
                LogUtils.info(TAG, "The imap/pop3 should try trust all certificates");
                shouldTry = true;
            }
            if (result == MessagingException.CERTIFICATE_VALIDATION_ERROR && (mode & CHECK_OUTGOING) != 0 && !isOutCertificate) {
                LogUtils.info(TAG, "The smtp should try trust all certificates");
                shouldTry = true;
            }
            return shouldTry;
        }
    }

    private Callback getCallbackTarget() {
        Fragment f = getTargetFragment();
        // Give the target fragment priority
        if (f instanceof Callback) {
            return (Callback) f;
        }
        Activity a = getActivity();
        if (a instanceof Callback) {
            return (Callback) a;
        }
        throw new IllegalStateException();
    }

    private void setEmailAddress(String emailAddress){
        mEmailAddress = emailAddress;
    }

    protected static String getProgressString(Context context, int addtionProgress) {
        int progressStrResId = 0;
        switch (addtionProgress) {
            case STATE_START:
            case STATE_CHECK_INCOMING:
                progressStrResId = R.string.account_setup_check_settings_check_incoming_msg;
            break;
            case STATE_AUTODISCOVER_BEGIN:
                progressStrResId = R.string.account_setup_check_settings_retr_info_msg;
            break;
            case STATE_CHECK_OUTGOING:
                progressStrResId = R.string.account_setup_check_settings_check_outgoing_msg;
            break;
            default:
            break;
        }
        return progressStrResId != 0 ? context.getString(progressStrResId) : null;
    }

    protected static int getProgressForMode(int mode) {
        final int result;
        switch (mode) {
            case CHECK_AUTODISCOVER:
                result = STATE_AUTODISCOVER_BEGIN;
                break;
            case CHECK_INCOMING:
                result = STATE_CHECK_INCOMING;
                break;
            case CHECK_OUTGOING:
                result = STATE_CHECK_OUTGOING;
                break;
            default:
                result = STATE_START;
                break;
        }
        return result;
    }
    private boolean isWeLinkAvilible(Context context) {
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo("com.huawei.works", PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.warn(TAG, "welink is not avilible");
        }
        if (packageInfo == null) {
            return false;
        } else {
            return true;
        }
    }
    /**
     * Whether checking the outgoing server should be retried for the given domain.
     * @param domain domain part of the e-mail address
     *
     * @return true if need to retry, otherwise false
     */
    public static boolean needToRetryCheckOutgoingServer (String domain) {
        int count = NEED_RETRY_DOMAIN.length;
        for (int i = 0; i < count; i++) {
            String server = NEED_RETRY_DOMAIN[i];

            if (server.equalsIgnoreCase(domain)) {
                LogUtils.info(TAG, "needToRetryCheckOutgoing--->domain : " + domain);
                return true;
            }
        }
        return false;
    }
}
