/*
 * Runs the login welcome flow for the mail service. It gets or refreshes an access token, loads
 * account details, checks the mailbox status and the mail agreement, signs the agreement and
 * enables the mail service. Each outcome is reported to a LoginWelcomeView. Account state lives in
 * the accountInfo preference field, and most requests first copy it into a SignInAccountInfo
 * snapshot through buildAccountParams, so setAccountInfo or a token handler must set that field
 * before requests carry credentials. Network work runs asynchronously through AccountApiImpl
 * callbacks or a UseCaseHandler on the thread-pool scheduler. Each callback picks the next step,
 * forming a chain: token, account info, mail status, agreement query, then startMailService.
 * Failures are first recorded in the view's mail response by reportError, before the view is told
 * to finish, fail or show a dialog.
 */
package com.huawei.panshi.page.welcome;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import com.huawei.hms.network.networkkit.api.AnalyticsReporter;
import com.huawei.hms.network.networkkit.api.AccountApiImpl;
import com.huawei.hms.network.networkkit.api.SignInAccountInfo;
import com.huawei.hms.network.networkkit.api.AnalyticsEvent;
import com.huawei.hms.network.networkkit.api.TaggedInfo;
import com.huawei.hms.network.networkkit.api.ResultCallback2;
import com.huawei.hms.network.networkkit.api.AccountSharedPreference;
import com.huawei.hms.network.networkkit.api.RomUtil;
import com.huawei.hms.network.networkkit.api.NetworkLogger;
import com.huawei.hms.network.networkkit.api.AppSpPreferences;
import com.huawei.hms.network.networkkit.api.StringUtil;
import com.huawei.panshi.foundation.usecase.UseCase;
import com.huawei.panshi.foundation.usecase.UseCaseHandler;
import com.huawei.panshi.foundation.usecase.UseCaseThreadPoolScheduler;
import com.huawei.panshi.network.usecase.GetSupportCountryCodeUseCase;
import com.huawei.panshi.network.usecase.MailStatus;
import com.huawei.panshi.network.usecase.QueryMailAgreementUserCase;
import com.huawei.panshi.network.usecase.QueryMailStatusCase;
import com.huawei.panshi.network.usecase.SetMailAgreementCase;
import com.huawei.panshi.network.usecase.SetMailStatusUseCase;
import com.huawei.panshi.page.agreement.PetalMailAgreementUtils;
import com.huawei.petalmail.R;

/**
 * Keeps per-login flags fetched from the server (childRefuse, needBirthday, needMailAddress,
 * mailBoxStatus), which later steps such as fetchAccountInfo and startMailService read to choose
 * the next step.
 */
public class LoginWelcomePresenter {
    private static final String TAG = "loginWelcomePresenter";

    /**
     * Sentinel sign code meaning no agreement needs signing; signMailAgreement sends nothing while
     * its sign code stays at this value, and a parsed agreement status equal to it lets the flow
     * go straight to startMailService.
     */
    private static final int INVALID_AGREEMENT = -1;

    private LoginWelcomeView view;

    /**
     * Set by applyAccountInfo from the fetched account; the value 1 stops the login with code 106
     * and a child-account dialog instead of querying the mail status.
     */
    private int childRefuse = 0;

    /**
     * Only the value 1 counts as needed; handleRequiredSetup checks it before needMailAddress.
     */
    private int needBirthday = 0;

    /**
     * Only the value 1 counts as needed; it is checked only when no birthday step is pending.
     */
    private int needMailAddress = 0;

    /**
     * Empty until handleMailStatus stores the server status; startMailService skips the set-status
     * request only when this is "1" and the user is signed in.
     */
    private String mailBoxStatus = "";

    /**
     * "1" means signed in and "2" means sign-in required; the default "1" sends token results from
     * requestAccessTokenFromAuthCode down the full login path unless a caller changes it.
     */
    private String signInStatus = "1";

    /**
     * Sent with every AccountApiImpl call and with the getAccountInfo analytics events;
     * queryCountryCode takes its own requestId parameter, which shadows this field.
     */
    private String requestId;

    /**
     * Null until setAccountInfo or a token handler creates it from a uid; while it is null,
     * buildAccountParams returns a bare SignInAccountInfo and the flag setters do nothing.
     */
    private AccountSharedPreference accountInfo = null;

    /**
     * Filled from the fetched account by applyAccountInfo; nothing in this class reads it back.
     */
    public String anonymousInfo;

    /**
     * Copied into every snapshot by buildAccountParams, so a change affects only requests built
     * afterwards.
     */
    private int loginType;

    /**
     * The view must not be null, because every outcome path calls it, including reportError.
     */
    LoginWelcomePresenter(LoginWelcomeView view, String requestId) {
        this.view = view;
        this.requestId = requestId;
    }

    /**
     * The comparison ignores case, and a null status gives false; the status is logged on each
     * call.
     */
    public boolean isSignedIn() {
        NetworkLogger.logInfo(TAG, "isSignIn " + getSignInStatus(), true);
        if ("1".equalsIgnoreCase(getSignInStatus())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Used by onGetAtFailed, where this state turns a token failure into a recorded error that
     * still ends with onLoginSuccess.
     */
    public boolean isSignInRequired() {
        if ("2".equalsIgnoreCase(getSignInStatus())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Birthday is checked before mail address, so at most one setup screen is requested per call;
     * true tells the caller to stop because the view has taken over.
     */
    boolean handleRequiredSetup() {
        if (isNeedBirthday()) {
            NetworkLogger.logInfo(TAG, " account: need set birthday, guide the user to set the birthday ", true);
            view.onNeedBirthday();
            return true;
        } else if (isNeedMailAddress()) {
            NetworkLogger.logInfo(TAG, " account: mail address is null, jumpSetMailAddressActivity ", true);
            view.onNeedMailAddress();
            return true;
        }
        return false;
    }

    /**
     * Records a code and message in the view's response without ending the flow; callers follow it
     * with onLoginSuccess, onLoginFailed or a dialog, and code 0 is used on the success paths.
     */
    public void reportError(int errorcode, String message) {
        view.getMailResponse().setRetCode(errorcode);
        view.getMailResponse().setErrorMsg(message);
        NetworkLogger.logError(TAG, "ErrorMsg " + errorcode + " " + message, true);
    }

    /**
     * Same recording as reportError, followed by onLoginFailed, which ends the flow as failed.
     */
    public void failWithError(int errorcode, String message) {
        reportError(errorcode, message);
        view.onLoginFailed();
    }

    /**
     * Silent-login refresh path: the stored credentials are checked, then refreshed.
     */
    public void requestAccessToken() {
        NetworkLogger.logInfo(TAG, "LoginPresenter getAt. ", true);

        SignInAccountInfo accountInfo = buildAccountParams();
        if (!validateAccountInfo(accountInfo)) {
            return;
        }

        AccountApiImpl.getInstance().refreshAccessToken(requestId, accountInfo, new ResultCallback2<Object>() {
            @Override
            public void onSuccess(Object result) {
                if (result != null) {
                    try {
                        // updateAccountInfo is not awaited: its request only logs, and the
                        // agreement query starts right after it is sent.
                        updateAccountInfo();
                        queryMailAgreementForSilentLogin();
                    } catch (Exception ex) {
                        String errorInfo = "getAt exception ";
                        errorInfo += ex.getMessage();
                        NetworkLogger.logError(TAG, errorInfo, true);
                        reportError(-1, errorInfo);
                        view.onLoginSuccess();
                    }
                } else {
                    reportError(-1, "get accessToken result is empty");
                    view.onLoginSuccess();
                }
            }

            @Override
            public void onResult(int retCode, Object result) {
                String errorInfo = "loginError: getAccountInfoCallback onFailed. retCode = ";
                errorInfo += retCode;
                NetworkLogger.logError(TAG, errorInfo, true);
                // These four return codes hand the stored country list to onCountryCodeReady, as
                // stored and without the emptiness check that dispatchCountryCode applies; any
                // other code records -1 and ends with onLoginSuccess.
                if (retCode == 1022 || retCode == 20020008
                        || retCode == 20021111 || retCode == 20020001) {
                    view.onCountryCodeReady(
                            AppSpPreferences.getInstance().getSupportCountryList());
                } else {
                    reportError(-1, errorInfo);
                    view.onLoginSuccess();
                }
            }
        });
    }

    /**
     * getMailAddr() is tested before getAccessToken(). Either failing the StringUtil.isEmpty
     * check records 201, shows the expiry dialog and returns false, so no request is sent.
     */
    private boolean validateAccountInfo(SignInAccountInfo accountInfo) {
        if (StringUtil.isEmpty(accountInfo.getMailAddr())) {
            String errorInfo = "mailaddress is empty";
            reportError(201, errorInfo);
            view.showDialog(R.string.mail_prompt,
                    R.string.mail_login_expire, R.string.mail_common_known);
            return false;
        }
        if (StringUtil.isEmpty(accountInfo.getAccessToken())) {
            String errorInfo = "accessToken is empty";
            reportError(201, errorInfo);
            view.showDialog(R.string.mail_prompt,
                    R.string.mail_login_expire, R.string.mail_common_known);
            return false;
        }
        return true;
    }

    /**
     * Gets a token from an auth code with one automatic retry: a first failure calls this again
     * with isRetry true, and a second failure goes to onGetAtFailed with the latest retCode.
     */
    public void requestAccessTokenFromAuthCode(String authCode, boolean isRetry) {
        NetworkLogger.logInfo(TAG, "getAtFromAuthCode isRetry " + isRetry, true);
        AccountApiImpl.getInstance().getAtFromAuthCode(requestId, authCode, new ResultCallback2<Object>() {
            @Override
            public void onSuccess(Object result) {
                // The sign-in status is read when the response arrives, not when the request was
                // sent, and picks the full or silent handler.
                if (isSignedIn()) {
                    handleLoginToken(result);
                } else {
                    handleSilentLoginToken(result);
                }
            }

            @Override
            public void onResult(int retCode, Object result) {
                if (isRetry) {
                    onGetAtFailed(retCode);
                } else {
                    requestAccessTokenFromAuthCode(authCode, true);
                }
            }
        });
    }

    /**
     * Sign-in-required status is tested first, so in that state even 20020004 ends with
     * onLoginSuccess; otherwise 20020004 records 109 and shows the child-account dialog without
     * ending, and any other code fails with 104.
     */
    private void onGetAtFailed(int retCode) {
        String errorInfo = "getAtFromAuthCode onFailed: retCode = ";
        errorInfo += retCode;
        NetworkLogger.logError(TAG, errorInfo, true);
        if (isSignInRequired()) {
            reportError(-1, errorInfo);
            view.onLoginSuccess();
        } else if (retCode == 20020004) {
            reportError(109, errorInfo);
            view.showDialog(R.string.mail_children_account,
                    R.string.mail_cannot_login, R.string.mail_common_known);
        } else {
            failWithError(104, errorInfo);
        }
    }

    /**
     * The cast throws ClassCastException if the result is not a TaggedInfo; the description is
     * taken as the uid.
     */
    private void handleSilentLoginToken(Object result) {
        NetworkLogger.logInfo(TAG, " handleGetAtSuccessForSilentLogin onSuccess: get access token success", true);
        if (result != null) {
            TaggedInfo tokenInfo = (TaggedInfo) result;
            if (StringUtil.isEmpty(tokenInfo.getDescription())) {
                String errorInfo = "handleGetAtSuccessForSilentLogin success, but uid is null";
                reportError(-1, errorInfo);
                view.onLoginSuccess();
            } else {
                String uid = tokenInfo.getDescription();
                // The uid names the preference store, and the new AccountSharedPreference replaces
                // the field, so all later snapshots read this account.
                String spName = AccountSharedPreference.getAccountSpName(uid);
                accountInfo = new AccountSharedPreference(spName, "");
                updateAccountInfo();
                // From here the flow matches the refresh path in requestAccessToken: an account
                // update is sent, then the silent agreement query runs.
                queryMailAgreementForSilentLogin();
            }
        } else {
            String errorInfo = "handleGetAtSuccessForSilentLogin success, but result is null";
            NetworkLogger.logError(TAG, errorInfo, true);
            reportError(-1, errorInfo);
            view.onLoginSuccess();
        }
    }

    /**
     * Full-login variant: a missing uid or a null result fails with 104 instead of finishing, and
     * the account is then fetched before any mail step.
     */
    private void handleLoginToken(Object result) {
        NetworkLogger.logInfo(TAG, " handleGetAtSuccessForLogin onSuccess: get access token success", true);
        if (result != null) {
            TaggedInfo tokenInfo = (TaggedInfo) result;
            if (!StringUtil.isEmpty(tokenInfo.getDescription())) {
                String uid = tokenInfo.getDescription();
                String spName = AccountSharedPreference.getAccountSpName(uid);
                accountInfo = new AccountSharedPreference(spName, "");
                // The name value is only tested for emptiness in fetchAccountInfo; the request
                // itself uses the token held in the preference store.
                fetchAccountInfo(tokenInfo.getName(), false);
            } else {
                String errorInfo = "handleGetAtSuccessForLogin success, but uid is null";
                failWithError(104, errorInfo);
            }
        } else {
            String errorInfo = "handleGetAtSuccessForLogin success, but result is null";
            NetworkLogger.logError(TAG, errorInfo, true);
            failWithError(104, errorInfo);
        }
    }

    public void signMailAgreement() {
        // Example: agreement state 1 gives signCode 4. State 0 and update state 2 gives 2. State 0
        // and update state -1 returns without sending anything.
        SignInAccountInfo accountInfo = buildAccountParams();
        int agreementState = accountInfo.getAgreementState();
        int agreementUpdateState = accountInfo.getUpdateAgreement();
        int signCode = INVALID_AGREEMENT;
        if (agreementState == 1) {
            signCode = 4;
        } else if (agreementUpdateState != INVALID_AGREEMENT) {
            signCode = agreementUpdateState;
        }
        NetworkLogger.logInfo(TAG, " enter signMailAgreement signCode " + signCode + " agreementState "
                + agreementState + " agreementUpdateState " +
                agreementUpdateState, true);
        if (signCode == INVALID_AGREEMENT) {
            return;
        }
        SetMailAgreementCase.RequestValues requestValues =
                new SetMailAgreementCase.RequestValues(1,
                        signCode, accountInfo.getAccessToken(),
                        accountInfo.getRegCountry());
        // A copy is needed because the anonymous callback may capture only effectively final
        // locals, and signCode is reassigned above.
        int finalSignCode = signCode;
        new UseCaseHandler(UseCaseThreadPoolScheduler.getInstance()).execute(new SetMailAgreementCase(), requestValues,
                new UseCase.UseCaseCallback() {
                    @Override
                    public void onSuccess(Bundle bundle) {
                        NetworkLogger.logInfo(TAG, " signMailAgreement onSuccess callback ", true);
                        // For sign code 4 the agreement state is set to 2 before the update flag
                        // is cleared; other codes only clear the flag.
                        if (finalSignCode == 4) {
                            setAccountSignFlag(2);
                            resetAccountInfo();
                        } else {
                            resetAccountInfo();
                        }
                    }

                    @Override
                    public void onError(Bundle bundle) {
                        int errorCode = bundle.getInt("retCode", -1);
                        String errorInfo = " loginError:signMailAgreement error. isFirstSign = true"
                                + "，errorCode = " + errorCode;
                        NetworkLogger.logError(TAG, errorInfo, true);
                    }
                });
    }

    /**
     * Does nothing while accountInfo is null; after a successful signing it clears the update flag
     * that signMailAgreement and updateSignMailAgreement read.
     */
    public void resetAccountInfo() {
        if (accountInfo != null) {
            accountInfo.clearUpdateAgreement();
        }
    }

    /**
     * Query failures end the flow with 107, except 20000042 with an empty getMailAddr(), which
     * asks the user to re-sign instead.
     */
    public void queryMailStatus() {
        SignInAccountInfo accountInfo = buildAccountParams();
        QueryMailStatusCase.RequestValues requestValues = new QueryMailStatusCase.RequestValues("1111",
                accountInfo.getAccessToken(),
                accountInfo.getRegCountry(),
                accountInfo.getSessionTicket());
        new UseCaseHandler(UseCaseThreadPoolScheduler.getInstance()).execute(new QueryMailStatusCase(), requestValues,
                new UseCase.UseCaseCallback() {
                    @Override
                    public void onSuccess(Bundle bundle) {
                        NetworkLogger.logInfo(TAG, " queryMailStatus success. ", true);
                        // A missing or null parcel reaches handleMailStatus as null, which then
                        // fails with 107.
                        Parcelable commParcel = bundle.getParcelable("retResult");
                        MailStatus mailStatus = (MailStatus) commParcel;
                        handleMailStatus(mailStatus);
                    }

                    @Override
                    public void onError(Bundle bundle) {
                        // Bundle.getInt without a default gives 0 when the key is absent.
                        int errorCode = bundle.getInt("retCode");
                        String errorInfo = "loginError:queryMailStatus failure, error code: "
                                + errorCode;
                        String transId = bundle.getString("transId");
                        sendAnalyticsEvent("PETAL_MAIL_SDK_SIGNIN", "queryMailStatus",
                                errorCode, errorInfo, transId);
                        // accountInfo here is the local snapshot built before the request, not the
                        // field, so getMailAddr() reflects the state at request time.
                        if (StringUtil.isEmpty(accountInfo.getMailAddr()) && errorCode == 20000042) {
                            NetworkLogger.logError(TAG, errorInfo + " getMailAddr is empty", true);
                            showResignAgreementPopup();
                        } else {
                            NetworkLogger.logError(TAG, errorInfo, true);
                            failWithError(107, errorInfo);
                        }
                    }
                });
    }

    /**
     * Hands control to the view for re-signing; the presenter waits for the view to call back in.
     */
    private void showResignAgreementPopup() {
        NetworkLogger.logInfo(TAG, " enter popupResignAgreement ", true);
        view.onResignAgreement();
    }

    /**
     * Full-login agreement query: any error goes straight to startMailService, so a failed query
     * never blocks login.
     */
    private void queryMailAgreement() {
        NetworkLogger.logInfo(TAG, " enter queryMailAgreement ", true);
        SignInAccountInfo accountInfo = buildAccountParams();
        QueryMailAgreementUserCase.RequestValues requestValues =
                new QueryMailAgreementUserCase.RequestValues(accountInfo.getAccessToken(),
                        accountInfo.getRegCountry(),
                        accountInfo.getSessionTicket());
        new UseCaseHandler(UseCaseThreadPoolScheduler.getInstance()).execute(new QueryMailAgreementUserCase(), requestValues,
                new UseCase.UseCaseCallback() {
                    @Override
                    public void onSuccess(Bundle bundle) {
                        NetworkLogger.logInfo(TAG, "queryMailAgreement onSuccess", true);
                        handleMailAgreement(bundle);
                    }

                    @Override
                    public void onError(Bundle bundle) {
                        startMailService();
                    }
                });
    }

    /**
     * Silent variant of handleMailAgreement: sign code 4 is stored as the update flag and left for
     * signMailAgreement to send, instead of being sent here by updateSignMailAgreement.
     */
    private void queryMailAgreementForSilentLogin() {
        NetworkLogger.logInfo(TAG, " enter queryMailAgreementForSilentLogin ", true);
        SignInAccountInfo accountInfo = buildAccountParams();
        QueryMailAgreementUserCase.RequestValues requestValues =
                new QueryMailAgreementUserCase.RequestValues(accountInfo.getAccessToken(),
                        accountInfo.getRegCountry(),
                        accountInfo.getSessionTicket());
        new UseCaseHandler(UseCaseThreadPoolScheduler.getInstance()).execute(new QueryMailAgreementUserCase(), requestValues,
                new UseCase.UseCaseCallback() {
                    @Override
                    public void onSuccess(Bundle bundle) {
                        // A missing retCode reads as -1 and, like any other non-zero code, goes to
                        // startMailService.
                        int retCode = bundle.getInt("retCode", -1);
                        NetworkLogger.logInfo(TAG,
                                " queryMailAgreementForSilentLogin onSuccess: retCode " + retCode, true);
                        if (retCode == 0) {
                            int signCode = PetalMailAgreementUtils.parseAgreementStatus(bundle.getString("retResult"));
                            NetworkLogger.logInfo(TAG,
                                    " queryMailAgreementForSilentLogin onSuccess: signCode " + signCode, true);
                            String transId = bundle.getString("transId");
                            sendAnalyticsEvent("PETAL_MAIL_SDK_SILENT_SIGNIN",
                                    "queryMailAgreement", signCode,
                                    "queryMailAgreement success", transId);
                            switch (signCode) {
                                case INVALID_AGREEMENT:
                                    NetworkLogger.logInfo(TAG, " Email agreements do not need to be re-signed. ", true);
                                    startMailService();
                                    break;
                                case 0:
                                case 1:
                                case 2:
                                    NetworkLogger.logInfo(TAG, " Email agreements need to be re-signed. ", true);
                                    view.onAgreementRequired(signCode);
                                    break;
                                case 4:
                                    // Example: with 4 stored here, startMailService calls
                                    // signMailAgreement, which sends sign code 4 if the stored
                                    // value reads back as 4, then sets the agreement state to 2 on
                                    // success.
                                    NetworkLogger.logInfo(TAG, " Email agreements need new-signing. ", true);
                                    setAccountChildFlag(4);
                                    startMailService();
                                    break;
                                // Unknown sign codes end the callback with no view call, unlike
                                // handleMailAgreement, which continues to startMailService.
                                default:
                                    break;
                            }
                        } else {
                            startMailService();
                        }
                    }

                    @Override
                    public void onError(Bundle bundle) {
                        startMailService();
                    }
                });
    }

    /**
     * Order matters: pending setup screens stop everything first, then the agreement signing is
     * sent without waiting. A signed-in user whose mailbox status is "1" finishes at once with
     * code 0; any other combination sends the set-status request. Example: signed in with status
     * "0" sends the request.
     */
    public void startMailService() {
        NetworkLogger.logInfo(TAG, "startMailService mMailBoxStatus " + mailBoxStatus, true);
        if (handleRequiredSetup()) {
            return;
        }
        signMailAgreement();
        boolean isSignIn = isSignedIn();
        if (isSignIn && "1".equalsIgnoreCase(mailBoxStatus)) {
            reportError(0, "sign in success");
            view.onLoginSuccess();
        } else {
            signInMailService(isSignIn);
        }

    }

    /**
     * A set-status error fails the login with -1 when the user is signed in; otherwise it records
     * code 0 with the error text and still ends with onLoginSuccess.
     */
    private void signInMailService(final boolean isSignIn) {
        SignInAccountInfo accountInfo = buildAccountParams();
        SetMailStatusUseCase.RequestValues requestValues =
                new SetMailStatusUseCase.RequestValues("0",
                        accountInfo.getAccessToken(),
                        accountInfo.getRegCountry(),
                        accountInfo.getSessionTicket());
        new UseCaseHandler(UseCaseThreadPoolScheduler.getInstance()).execute(new SetMailStatusUseCase(), requestValues,
                new UseCase.UseCaseCallback() {
                    @Override
                    public void onSuccess(Bundle bundle) {
                        NetworkLogger.logInfo(TAG, " startMailService onSuccess ", true);
                        reportError(0, "sign in success");
                        view.onLoginSuccess();
                    }

                    @Override
                    public void onError(Bundle bundle) {
                        // retMsg stays empty when the bundle is null or reading it throws, so the
                        // recorded message is then blank.
                        String retMsg = "";
                        try {
                            if (bundle != null) {
                                int errorCode = bundle.getInt("retCode");
                                retMsg = "loginError:startMailService onError. errorCode = " + errorCode;
                                NetworkLogger.logError(TAG, retMsg, true);
                            }
                        } catch (Exception ex) {
                            NetworkLogger.logError(TAG, " startMailService exception e =  " + ex.getMessage(), true);
                        }

                        if (isSignIn) {
                            failWithError(-1, retMsg);
                        } else {
                            reportError(0, retMsg);
                            view.onLoginSuccess();
                        }
                    }
                });
    }


    /**
     * A stored country list is returned at once; otherwise the list is requested with the stored
     * data version. Both callbacks then reread the store, so the outcome depends only on whether
     * the request stored a list.
     */
    public void queryCountryCode(String requestId) {
        String countryList = AppSpPreferences.getInstance().getSupportCountryList();
        if (!StringUtil.isEmpty(countryList)) {
            view.onCountryCodeReady(countryList);
            return;
        }

        long dataVer = AppSpPreferences.getInstance().getCountryCodeDataVer();
        GetSupportCountryCodeUseCase.RequestValues requestValues = new GetSupportCountryCodeUseCase.RequestValues(requestId,
                dataVer,
                "CN",
                "");
        new UseCaseHandler(UseCaseThreadPoolScheduler.getInstance()).execute(new GetSupportCountryCodeUseCase(), requestValues,
                new UseCase.UseCaseCallback() {
                    @Override
                    public void onSuccess(Bundle bundle) {
                        dispatchCountryCode();
                    }

                    @Override
                    public void onError(Bundle bundle) {
                        dispatchCountryCode();
                    }
                });
    }

    /**
     * An empty stored list fails the flow with 101; otherwise the list goes to the view.
     */
    private void dispatchCountryCode() {
        String countryList = AppSpPreferences.getInstance().getSupportCountryList();
        if (!StringUtil.isEmpty(countryList)) {
            view.onCountryCodeReady(countryList);
        } else {
            failWithError(101, "get support countrycode fail");
        }
    }

    /**
     * The argument is checked only for emptiness (104 on empty) and reused unchanged for the
     * single retry. Example: a first failure logs, reports an analytics event and calls again with
     * isRetry true, and a second failure fails with 105.
     */
    public void fetchAccountInfo(String at, final boolean isRetry) {
        if (TextUtils.isEmpty(at)) {
            String errorInfo = "loginError: getAccountInfo error, AccessToken is null";
            NetworkLogger.logError(TAG, errorInfo, true);
            failWithError(104, errorInfo);
            return;
        }
        SignInAccountInfo accountInfo = buildAccountParams();
        // Token, region, uid and session ticket come from the stored snapshot, not from the
        // argument.
        AccountApiImpl.getInstance().getAccountInfo(requestId, accountInfo.getAccessToken(),
                accountInfo.getRegCountry(),
                accountInfo.getUid(),
                accountInfo.getSessionTicket(), new ResultCallback2<Object>() {
                    @Override
                    public void onSuccess(Object result) {
                        NetworkLogger.logInfo(TAG, " getAccountInfoCallback onSuccess. ", true);
                        if (result != null) {
                            // This local shadows both the field and the outer snapshot; only
                            // presenter flags are copied from it.
                            SignInAccountInfo accountInfo = (SignInAccountInfo) result;
                            applyAccountInfo(accountInfo);
                            sendAnalyticsEvent("PETAL_MAIL_SDK_SIGNIN",
                                    "getAccountInfo", 0, "login success", requestId);
                            // The child check runs after applyAccountInfo has refreshed
                            // childRefuse from this result, so a stale value is never used.
                            if (childRefuse == 1) {
                                String errorMsg = "";
                                // The 106 result is recorded with an empty message, and the dialog
                                // leaves the flow without a success or failure callback.
                                reportError(106, errorMsg);
                                view.showDialog(R.string.mail_children_account,
                                        R.string.mail_children_account_dialog_message, R.string.mail_common_known);
                            } else {
                                queryMailStatus();
                            }

                        } else {
                            String errorInfo = "loginError: getAccountInfo, result is null";
                            NetworkLogger.logError(TAG, errorInfo, true);
                            failWithError(105, errorInfo);
                        }
                    }

                    @Override
                    public void onResult(int retCode, Object result) {
                        String errorInfo = "loginError: getAccountInfoCallback onFailed. retCode = "
                                + retCode + " retry " + isRetry;
                        NetworkLogger.logError(TAG, errorInfo, true);
                        sendAnalyticsEvent("PETAL_MAIL_SDK_SIGNIN",
                                "getAccountInfo", retCode, errorInfo, requestId);
                        if (isRetry) {
                            failWithError(105, errorInfo);
                        } else {
                            fetchAccountInfo(at, true);
                        }
                    }
                });
    }

    public String getSignInStatus() {
        return signInStatus;
    }

    public void setSignInStatus(String signInStatus) {
        this.signInStatus = signInStatus;
    }

    public void setAccessToken(String accessToken) {
        if (accountInfo != null) {
            accountInfo.setMailAddr(accessToken);
        }
    }

    public void setAccountInfo(AccountSharedPreference accountInfo) {
        this.accountInfo = accountInfo;
    }

    public void setAccountSignFlag(int isSignFlag) {
        if (accountInfo != null) {
            accountInfo.setAgreementState(isSignFlag);
        }
    }

    /**
     * Stores the value as the update-agreement state that signMailAgreement later sends as its
     * sign code; does nothing while accountInfo is null.
     */
    public void setAccountChildFlag(int isChild) {
        if (accountInfo != null) {
            accountInfo.setUpdateAgreement(isChild);
        }
    }

    public void setAccountSecret(String ycloudFlag) {
        if (accountInfo != null) {
            accountInfo.setExperienceImprove(ycloudFlag);
        }
    }

    public void setNeedBirthday(int needBirthday) {
        this.needBirthday = needBirthday;
    }

    /**
     * Only 1 counts as needed; 0 and any other value mean the step is skipped.
     */
    public boolean isNeedBirthday() {
        return this.needBirthday == 1 ? true : false;
    }

    public void setNeedMailAddress(int needMailAddress) {
        this.needMailAddress = needMailAddress;
    }

    public boolean isNeedMailAddress() {
        return this.needMailAddress == 1 ? true : false;
    }

    public void setLoginType(int code) {
        loginType = code;
    }

    public int getLoginType() {
        return this.loginType;
    }

    /**
     * Sends an account-info request and discards the result: both callbacks only log, so callers
     * carry on without waiting and no presenter state changes.
     */
    private void updateAccountInfo() {
        SignInAccountInfo accountInfo = buildAccountParams();
        AccountApiImpl.getInstance().getAccountInfo(requestId, accountInfo.getAccessToken(),
                accountInfo.getRegCountry(), accountInfo.getUid(),
                accountInfo.getSessionTicket(), new ResultCallback2<Object>() {
                    @Override
                    public void onSuccess(Object result) {
                        NetworkLogger.logInfo(TAG, " updateAccountInfo onSuccess. ", true);
                    }

                    @Override
                    public void onResult(int retCode, Object result) {
                        NetworkLogger.logError(TAG, "updateAccountInfo retCode = " + retCode, true);
                    }
                });
    }

    /**
     * Copies getChildRefuse(), getNeedBirthday(), getNeedPetalMail() and getAnonymousInfo() from
     * the fetched result. The argument shadows the field, which stays unchanged.
     */
    private void applyAccountInfo(SignInAccountInfo accountInfo) {
        childRefuse = accountInfo.getChildRefuse();
        NetworkLogger.logInfo(TAG, " isChildRefuse = " + childRefuse, true);
        setNeedBirthday(accountInfo.getNeedBirthday());
        NetworkLogger.logInfo(TAG, " isNeedBirthday = " + accountInfo.getNeedBirthday(), true);
        setNeedMailAddress(accountInfo.getNeedPetalMail());
        NetworkLogger.logInfo(TAG, " isNeedSetMailAddress = " + accountInfo.getNeedPetalMail(), true);

        // Stored in the public anonymousInfo field.
        anonymousInfo = accountInfo.getAnonymousInfo();

        NetworkLogger.logInfo(TAG, " AnonymousInfo = " + accountInfo.getAnonymousInfo(), true);
    }

    /**
     * Builds a fresh snapshot on each call from the preference field at that moment, so changes
     * made later are not seen by requests already built; loginType is added from this presenter.
     */
    public SignInAccountInfo buildAccountParams() {
        SignInAccountInfo param = new SignInAccountInfo();
        if (accountInfo == null) {
            return param;
        }
        param.setUid(accountInfo.getUid());
        param.setAccessToken(accountInfo.getAccessToken());
        param.setMailAddr(accountInfo.getMailAddr());
        param.setRegCountry(accountInfo.getRegCountry());
        param.setSessionTicket(accountInfo.getSiteDomain());
        param.setAgreementState(accountInfo.getAgreementState());
        param.setUpdateAgreement(accountInfo.getUpdateAgreement());
        param.setTransId(accountInfo.getSessionId());
        param.setHashUsername(accountInfo.getHashUsername());
        param.setSessionId(accountInfo.getSiteSmtpServer());
        param.setNickName(accountInfo.getNickName());
        param.setAvatarUrl(accountInfo.getAvatarUrl());
        param.setSiteDomain(accountInfo.getSiteImapServer());
        param.setLoginType(getLoginType());
        return param;
    }

    /**
     * A null bundle, a non-zero retCode, an unknown sign code and -1 all continue to
     * startMailService. Codes 0 to 2 hand control to the view, and 4 is signed at once through
     * updateSignMailAgreement, which continues to startMailService either way.
     */
    private void handleMailAgreement(Bundle bundle) {
        if (bundle == null) {
            NetworkLogger.logError(TAG, "The bundle is null!", true);
            startMailService();
            return;
        }
        int retCode = bundle.getInt("retCode", -1);
        NetworkLogger.logInfo(TAG, " dealMailAgreement onSuccess: retCode " + retCode, true);
        if (retCode == 0) {
            String retResult = bundle.getString("retResult");
            int signCode = PetalMailAgreementUtils.parseAgreementStatus(retResult);
            NetworkLogger.logInfo(TAG, " dealMailAgreement onSuccess: signCode " + signCode, true);
            String transId = bundle.getString("transId");
            sendAnalyticsEvent("PETAL_MAIL_SDK_SIGNIN", "queryMailAgreement", signCode,
                    "queryMailAgreement success", transId);
            switch (signCode) {
                case INVALID_AGREEMENT:
                    NetworkLogger.logInfo(TAG, " Email agreements do not need to be re-signed. " + retResult, true);
                    startMailService();
                    break;
                case 0:
                case 1:
                case 2:
                    NetworkLogger.logInfo(TAG, " Email agreements need to be re-signed. " + retResult, true);
                    view.onAgreementRequired(signCode);
                    break;
                case 4:
                    NetworkLogger.logInfo(TAG, " Email agreements need new-signing. " + retResult, true);
                    updateSignMailAgreement(signCode);
                    break;
                default:
                    startMailService();
                    break;
            }
        } else {
            startMailService();
        }
    }

    /**
     * Null status data or an empty status fails with 107 before anything is stored.
     */
    private void handleMailStatus(MailStatus mailStatus) {
        if (StringUtil.isNull(mailStatus)) {
            NetworkLogger.logError(TAG, "mailStatus is null", true);
            failWithError(107, "mailStatus is null");
            return;
        }
        String status = mailStatus.getStatus();
        if (StringUtil.isEmpty(status)) {
            NetworkLogger.logError(TAG, "getBlockStatus is null", true);
            failWithError(107, "getBlockStatus is null");
            return;
        }
        // Stored before mapping, so startMailService later sees the raw status; for example, "1"
        // lets a signed-in user skip the set-status request.
        this.mailBoxStatus = status;
        setAccountSecret(mailStatus.getAccountName());
        NetworkLogger.logInfo(TAG, " mailService status is " + status, true);
        // Maps the mailbox status string to an agreement state.
        int agreementState = -1;
        switch (status) {
            case "0":
                agreementState = 1;
                break;
            case "1":
                agreementState = 2;
                break;
            case "2":
                agreementState = 3;
                break;
            case "3":
                agreementState = 4;
                break;
            case "4":
                agreementState = 0;
                break;
            default:
                break;
        }
        // Example: status "1" maps to 2, which sets the agreement state to 2 and queries the
        // agreement. Statuses "0" and "4" open the re-sign popup. Statuses "2", "3" and any
        // unmatched value only log, and no view callback follows.
        switch (agreementState) {
            case 0:
            case 1:
                showResignAgreementPopup();
                break;
            case 2:
                setAccountSignFlag(2);
                queryMailAgreement();
                break;
            default:
                NetworkLogger.logError(TAG, " status is deleted, this should never happened! ", true);
                break;
        }
    }

    /**
     * Both outcomes continue to startMailService, so a failed signing never blocks login.
     */
    public void updateSignMailAgreement(final int agreementState) {
        NetworkLogger.logInfo(TAG, "updateSignMailAgreement " + agreementState, true);
        SignInAccountInfo accountInfo = buildAccountParams();
        SetMailAgreementCase.RequestValues requestValues =
                new SetMailAgreementCase.RequestValues(1,
                        agreementState, accountInfo.getAccessToken(),
                        accountInfo.getRegCountry());
        new UseCaseHandler(UseCaseThreadPoolScheduler.getInstance()).execute(new SetMailAgreementCase(), requestValues,
                new UseCase.UseCaseCallback() {
                    @Override
                    public void onSuccess(Bundle bundle) {
                        NetworkLogger.logInfo(TAG, " updateSignMailAgreement onSuccess callback ", true);
                        resetAccountInfo();
                        startMailService();
                    }

                    @Override
                    public void onError(Bundle bundle) {
                        // On error the state is kept as the update flag, so signMailAgreement in
                        // startMailService sends it again. Example: 4 stored here is resent as
                        // sign code 4 if it reads back unchanged.
                        setAccountChildFlag(agreementState);
                        int errorCode = bundle.getInt("retCode", -1);
                        String errorInfo = " loginError:signMailAgreement error. isFirstSign = true"
                                + "，errorCode = " + errorCode;
                        NetworkLogger.logError(TAG, errorInfo, true);
                        startMailService();
                    }
                });
    }

    /**
     * The getRegCountry() value falls back to RomUtil.getProductRegion() when StringUtil.isEmpty
     * flags it. A new snapshot is taken for every event.
     */
    public void sendAnalyticsEvent(String event, String operation, int errorCode, String errorMsg, String transId) {
        SignInAccountInfo accountInfo = buildAccountParams();
        AnalyticsEvent aEvent = new AnalyticsEvent(event)
                .setInterface(operation)
                .setErrorCode(errorCode).setErrorDesc(errorMsg)
                .setCountryCode(
                        StringUtil.isEmpty(accountInfo.getRegCountry()) ? RomUtil.getProductRegion() : accountInfo.getRegCountry())
                .setFromPkgName(AppSpPreferences.getInstance().getCallingPackageName())
                .setHashId(accountInfo.getHashUsername())
                .setTransId(transId);
        AnalyticsReporter.getInstance().report(aEvent);
    }
}
