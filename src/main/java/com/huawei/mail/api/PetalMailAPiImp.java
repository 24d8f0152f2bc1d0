/*
 * Implements PetalMailApi on top of the network kit's preferences, loggers and use-case runners.
 * The constructor registers an application context and starts logging. init checks the network,
 * stores the calling package name, starts GRS and client-config setup, and then queries the picker
 * rule. isInit turns true only when that query leaves a non-empty picker type in AppSpPreferences.
 * signIntent, signOut and silentSignIn refuse to work until then. The account calls look up the
 * cached account by mail address through AccountSpManager and report through
 * SdkUtils.callBackResponse, using 0 for success, 2 for a bad address, 3 for missing init and 10
 * for an account that is not logged in.
 */
package com.huawei.mail.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.huawei.hms.network.networkkit.api.AppContextHolder;
import com.huawei.hms.network.networkkit.api.AccountSharedPreference;
import com.huawei.hms.network.networkkit.api.AccountSpManager;
import com.huawei.hms.network.networkkit.api.AppSpPreferences;
import com.huawei.hms.network.networkkit.api.BaseUtil;
import com.huawei.hms.network.networkkit.api.ClientCfgManager;
import com.huawei.hms.network.networkkit.api.GrsPickerUtils;
import com.huawei.hms.network.networkkit.api.NetworkLogger;
import com.huawei.hms.network.networkkit.api.NetworkUtils;
import com.huawei.hms.network.networkkit.api.PackageUtil;
import com.huawei.hms.network.networkkit.api.SilentSignInHttpRequest;
import com.huawei.hms.network.networkkit.api.StringUtil;
import com.huawei.hms.network.networkkit.api.StringsUtil;
import com.huawei.mail.api.request.NotificationRequest;
import com.huawei.mail.api.request.SignInRequest;
import com.huawei.mail.api.request.SignOutRequest;
import com.huawei.mail.api.request.SilentSignInRequest;
import com.huawei.mail.api.request.UserInfoRequest;
import com.huawei.mail.api.response.InitResponse;
import com.huawei.mail.api.response.NotificationResponse;
import com.huawei.mail.api.response.PetalMailResponse;
import com.huawei.mail.api.response.SignInResponse;
import com.huawei.mail.api.response.SignOutResponse;
import com.huawei.mail.api.response.SilentSignInResponse;
import com.huawei.mail.api.response.UserAttrResponse;
import com.huawei.mail.api.utils.SdkUtils;
import com.huawei.mail.api.utils.UcsUtil;
import com.huawei.panshi.foundation.network.base.RequestAgent;
import com.huawei.panshi.foundation.network.base.RequestCallback;
import com.huawei.panshi.foundation.network.base.RequestTask;
import com.huawei.panshi.foundation.usecase.UseCase;
import com.huawei.panshi.foundation.usecase.UseCaseHandler;
import com.huawei.panshi.foundation.usecase.UseCaseThreadPoolScheduler;
import com.huawei.panshi.network.usecase.AccountLoginOutUseCase;
import com.huawei.panshi.network.usecase.GetSupportCountryCodeUseCase;
import com.huawei.panshi.network.usecase.QueryPickerRuleUseCase;
import com.huawei.panshi.page.welcome.LoginActivity;
import com.huawei.secure.android.common.intent.SafeBundle;

/**
 * PetalMailApi实现类
 */

public class PetalMailAPiImp implements PetalMailApi {
    private static final String TAG = "PetalMailAPiImp";

    /**
     * Holds the application context when an Activity was passed, otherwise the context as given.
     * It is used for network checks, the package lookup and the login Intent.
     */
    private Context mContext;

    /**
     * Only handlePickerResponse sets this to true, and nothing here resets it. signIntent, signOut
     * and silentSignIn check it; notification and getUserAttr do not.
     */
    private boolean isInit = false;

    /**
     * 构造函数
     *
     * @param context 待初始化的上下文
     */
    public PetalMailAPiImp(Context context) {
        this.mContext = context;
        // An Activity is replaced by its application context, so neither this object nor the
        // global holder keeps a reference to the Activity.
        if (context instanceof Activity) {
            this.mContext = context.getApplicationContext();
        }
        // Publishes the context globally. silentSignTask later reads it back from AppContextHolder
        // rather than from mContext.
        AppContextHolder.getInstance().setContext(mContext);
        // The logger is initialised here, before the first logInfo call on the next line.
        NetworkLogger.initLogger(mContext, mContext.getPackageName());
        NetworkLogger.logInfo(TAG, "PetalMailAPi init, version is " + PETAL_MAIL_API_VERSION, true);
    }

    @Override
    public void init(final OnResponseListener responseListener) {
        // The response is built up front so that each early-exit branch can fill in a code and
        // message and send back the same object.
        InitResponse initResponse = new InitResponse.Builder().build();
        // With no listener there is nowhere to report, so init does nothing at all and isInit
        // stays false.
        if (responseListener == null) {
            return;
        }
        if (mContext == null) {
            SdkUtils.setErrorMsg(initResponse, -1, "applicationContext is null");
            SdkUtils.callBackResponse(responseListener, initResponse);
            return;
        }
        // When offline, init reports code 1 and skips every setup step below, so isInit stays
        // false.
        if (!NetworkUtils.isNetworkConnected(mContext)) {
            SdkUtils.setErrorMsg(initResponse, 1, "network is not work");
            SdkUtils.callBackResponse(responseListener, initResponse);
            return;
        }
        // The package name is stored before GRS and the client-config sync run. The picker-rule
        // query is the only step whose callback reports back to the listener. The country-code
        // fetch runs in the background, and its result only reaches the log.
        initPackName();
        GrsPickerUtils.getInstance().initGrs();
        ClientCfgManager.syncClientCfg();
        queryPickerRule(responseListener);
        getSupportCountryCode();

    }

    /**
     * Looks up the package name of mContext, stores it in AppSpPreferences as the calling package
     * and logs it.
     */
    private void initPackName() {
        String packName = PackageUtil.getPackageName(mContext);
        AppSpPreferences.getInstance().setCallingPackageName(packName);
        NetworkLogger.logInfo(TAG, " packageName = " + packName, true);
    }

    /**
     * Runs QueryPickerRuleUseCase on the shared thread-pool scheduler with a new handler. Both
     * success and error go to handlePickerResponse, because the outcome is judged from the stored
     * picker type and not from which callback fired.
     */
    public void queryPickerRule(final OnResponseListener responseListener) {
        QueryPickerRuleUseCase.RequestValues requestValues = new QueryPickerRuleUseCase.RequestValues();
        UseCaseHandler mUseCaseHandler = new UseCaseHandler(UseCaseThreadPoolScheduler.getInstance());
        mUseCaseHandler.execute(new QueryPickerRuleUseCase(), requestValues, new UseCase.UseCaseCallback() {
            @Override
            public void onSuccess(Bundle bundle) {
                handlePickerResponse(bundle, responseListener);
            }

            @Override
            public void onError(Bundle bundle) {
                handlePickerResponse(bundle, responseListener);
            }
        });
    }

    /**
     * Builds an InitResponse with code -1 and the bundle's retDesc, or "queryPickerRule is fail"
     * when that is absent. It switches to code 0 and sets isInit only when a picker type is
     * stored. For example, an onError bundle with a picker type already stored still yields code
     * 0. retCode is only logged.
     */
    private void handlePickerResponse(Bundle bundle, OnResponseListener responseListener) {
        int retCode = bundle.getInt("retCode");
        String errorMsg = bundle.getString("retDesc", "queryPickerRule is fail");
        InitResponse initResponse = new InitResponse.Builder(-1, errorMsg).build();
        // The default is an empty string, so a picker type that was never stored counts as
        // failure.
        String pickerType = AppSpPreferences.getInstance().getPickerType("");
        if (!StringUtil.isEmpty(pickerType)) {
            isInit = true;
            SdkUtils.setErrorMsg(initResponse, 0, "query picker rule success");
        }
        SdkUtils.callBackResponse(responseListener, initResponse);
        NetworkLogger.logInfo(TAG, "queryPickerRule: onSuccess retCode = "
                + retCode + ", errorMsg = " + errorMsg + " pickerType " + pickerType, true);
    }

    @Override
    public Intent signIntent(SignInRequest signInRequest) {
        // Returns null instead of an Intent until init has succeeded. The reason appears only in
        // the log.
        if (!isInit) {
            NetworkLogger.logError(TAG, "need sdk isInit " + isInit, true);
            return null;
        }
        // Builds an explicit Intent for LoginActivity that carries token type "1" and the request.
        // It does not start the Activity.
        Intent it = new Intent();
        it.setClass(mContext, LoginActivity.class);
        it.putExtra("GET_ACCESS_TOKEN_TYPE", "1");
        it.putExtra("SIGNIN_REQUEST", signInRequest);
        return it;
    }

    @Override
    public PetalMailResponse parsePetalMailResponse(PetalMailResponseType type, Intent intent) {
        PetalMailResponse response = null;
        String errorMessage = null;
        if (intent == null) {
            return null;
        }
        try {
            if (intent.hasExtra("INTENT_KEY_RESPONSE")) {
                response = intent.getParcelableExtra("INTENT_KEY_RESPONSE");
                return response;
            }
            if (intent.hasExtra("ERROR_MESSAGE")) {
                errorMessage = intent.getStringExtra("ERROR_MESSAGE");
                // buildPetalMailResponse returns null for any type without a case, so the null
                // check skips setting the code and message.
                response = buildPetalMailResponse(type);
                if (response != null) {
                    response.setRetCode(-1);
                    response.setErrorMsg(errorMessage);
                }
                return response;
            }
        } catch (Exception e) {
            // If reading the extras throws, the error is logged and whatever response was assigned
            // before the failure is returned.
            NetworkLogger.logError(TAG, "parsePetalMailResponse:  " + e.getMessage(), true);
        }
        return response;
    }

    @Override
    public void signOut(SignOutRequest signOutRequest, final OnResponseListener responseListener) {
        SignOutResponse signOutResponse = new SignOutResponse.Builder().build();
        if (responseListener == null) {
            NetworkLogger.logError(TAG, "signOut responseListener is null.", true);
            return;
        }
        if (!isInit) {
            SdkUtils.setErrorMsg(signOutResponse, 3, "init sdk needs to be executed first " + isInit);
            SdkUtils.callBackResponse(responseListener, signOutResponse);
            return;
        }
        if (StringUtil.isEmpty(signOutRequest.getMailAddress())) {
            SdkUtils.setErrorMsg(signOutResponse, 2, "mail address is empty");
            SdkUtils.callBackResponse(responseListener, signOutResponse);
            return;
        }
        if (!StringsUtil.isValidEmail(signOutRequest.getMailAddress())) {
            SdkUtils.setErrorMsg(signOutResponse, 2, "mail address is invalid");
            SdkUtils.callBackResponse(responseListener, signOutResponse);
            return;
        }
        AccountSharedPreference accountSharedPreference = AccountSpManager.getInstance().findAccount(signOutRequest.getMailAddress());
        if (accountSharedPreference == null) {
            SdkUtils.setErrorMsg(signOutResponse, 10, "mail address is not logged in");
            SdkUtils.callBackResponse(responseListener, signOutResponse);
            return;
        }
        // Offline sign-out skips the server call and only clears the local account, still
        // reporting success.
        if (!NetworkUtils.isNetworkConnected(mContext)) {
            clearAccountCache(accountSharedPreference, signOutResponse, responseListener);
            return;
        }
        final String uid = accountSharedPreference.getUid();
        // Without a uid no logout request can be built, so only the local account is cleared.
        if (StringUtil.isEmpty(uid)) {
            clearAccountCache(accountSharedPreference, signOutResponse, responseListener);
            return;
        }
        // The session fields are read into locals before clearAccountCache runs below.
        String sesstionId = accountSharedPreference.getSessionId();
        String regCountry = accountSharedPreference.getRegCountry();
        String siteDomain = accountSharedPreference.getSiteDomain();
        // Each logout request gets a fresh random UUID as its first value, along with the cached
        // uid and session data.
        AccountLoginOutUseCase.RequestValues requestValues = new AccountLoginOutUseCase.RequestValues(
                BaseUtil.randomUuid(), uid, sesstionId, regCountry, siteDomain);
        UseCaseHandler mUseCaseHandler = new UseCaseHandler(UseCaseThreadPoolScheduler.getInstance());
        // The server logout runs asynchronously. Its callback only logs, and on success it unbinds
        // the uid.
        mUseCaseHandler.execute(new AccountLoginOutUseCase(), requestValues, new AccountLoginOutCallback(uid));
        // The local clear and the success report happen right away, without waiting for the server
        // call to finish.
        clearAccountCache(accountSharedPreference, signOutResponse, responseListener);
    }

    /**
     * Calls clear3 on the account, then reports code 0 "sign out success".
     */
    private void clearAccountCache(AccountSharedPreference accountSharedPreference, SignOutResponse signOutResponse, OnResponseListener responseListener) {
        accountSharedPreference.clear3();
        SdkUtils.setErrorMsg(signOutResponse, 0, "sign out success");
        SdkUtils.callBackResponse(responseListener, signOutResponse);
    }

    @Override
    public void silentSignIn(SilentSignInRequest silentSignInRequest, final OnResponseListener responseListener) {
        SilentSignInResponse silentSignInResponse = new SilentSignInResponse.Builder().build();
        if (responseListener == null) {
            return;
        }
        if (!isInit) {
            SdkUtils.setErrorMsg(silentSignInResponse, 3, "init sdk needs to be executed first " + isInit);
            SdkUtils.callBackResponse(responseListener, silentSignInResponse);
            return;
        }
        if (StringUtil.isEmpty(silentSignInRequest.getMailAddress())) {
            SdkUtils.setErrorMsg(silentSignInResponse, 2, "mail address is empty");
            SdkUtils.callBackResponse(responseListener, silentSignInResponse);
            return;
        }
        if (!StringsUtil.isValidEmail(silentSignInRequest.getMailAddress())) {
            SdkUtils.setErrorMsg(silentSignInResponse, 2, "mail address is invalid");
            SdkUtils.callBackResponse(responseListener, silentSignInResponse);
            return;
        }
        AccountSharedPreference accountSharedPreference = AccountSpManager.getInstance().findAccount(silentSignInRequest.getMailAddress());
        if (accountSharedPreference == null) {
            SdkUtils.setErrorMsg(silentSignInResponse, 10, "mail address is not logged in");
            SdkUtils.callBackResponse(responseListener, silentSignInResponse);
            return;
        }

        // A new random UUID is sent as the device id on every call.
        String deviceId = BaseUtil.randomUuid();
        String uid = accountSharedPreference.getUid();
        String regCountry = accountSharedPreference.getRegCountry();
        String siteDomain = accountSharedPreference.getSiteDomain();
        String sessionId = accountSharedPreference.getSessionId();

        SilentSignInHttpRequest silentSignInHttpRequest = new SilentSignInHttpRequest(deviceId, uid, regCountry, sessionId, siteDomain);
        silentSignTask(responseListener, silentSignInResponse, accountSharedPreference, silentSignInHttpRequest);
    }

    /**
     * Queues a RequestTask through RequestAgent. On success it writes the returned access token,
     * session id and expiry back into the cached account, then fills the response with the token
     * and the account's stored IMAP and SMTP servers. On failure it may retry once before
     * reporting.
     */
    private void silentSignTask(final OnResponseListener responseListener, final SilentSignInResponse silentSignInResponse, final AccountSharedPreference accountSharedPreference, final SilentSignInHttpRequest silentSignInHttpRequest) {
        Context context = AppContextHolder.getInstance().getContext();
        RequestTask requestTask = new RequestTask.RequestTaskBuilder(context, silentSignInHttpRequest, new RequestCallback(context) {
            @Override
            public void onSuccess(Bundle bundle) {
                SafeBundle safeBundle = new SafeBundle(bundle);
                String accessToken = safeBundle.getString("accessToken");
                // Only whether the token is empty is logged, not the token itself.
                NetworkLogger.logInfo(TAG, "silentSignIn accessToken is empty " + StringUtil.isEmpty(accessToken), true);
                accountSharedPreference.setAccessToken(accessToken);
                accountSharedPreference.setSessionId(safeBundle.getString("sessionId"));
                accountSharedPreference.setSessionExpireTime(safeBundle.getLong("sessionExpireTime"));
                silentSignInResponse.setAccessToken(accessToken);
                silentSignInResponse.setImapServer(accountSharedPreference.getSiteImapServer());
                silentSignInResponse.setSmtpServer(accountSharedPreference.getSiteSmtpServer());
                SdkUtils.setErrorMsg(silentSignInResponse, 0, "silent sign in success");
                SdkUtils.callBackResponse(responseListener, silentSignInResponse);
                NetworkLogger.logInfo(TAG, "silentSignIn onSuccess " + safeBundle.getInt("code"), true);
            }

            @Override
            public void onFail(Bundle bundle) {
                SafeBundle safeBundle = new SafeBundle(bundle);
                int errorCode = safeBundle.getInt("code");
                String errorMsg = safeBundle.getString("msg", "silentSignIn is fail " + errorCode);
                NetworkLogger.logError(TAG, "silentSignIn onError " + errorCode, true);
                int requestTimes = safeBundle.getInt("requestTimes");
                // A retry queues a new task with the same request and response objects and returns
                // without calling the listener. The listener therefore hears only the final
                // outcome of the chain.
                if (isRetrySilentSignIn(errorCode, requestTimes)) {
                    NetworkLogger.logWarn(TAG, "invalid timestamp, retry silentSignIn", true);
                    silentSignTask(responseListener, silentSignInResponse, accountSharedPreference, silentSignInHttpRequest);
                    return;
                }
                // These four failure codes are reported to the caller as 201, with the server
                // message. Any other failure becomes -1.
                if (errorCode == 1022
                        || errorCode == 20020008
                        || errorCode == 20021111
                        || errorCode == 20020001) {
                    SdkUtils.setErrorMsg(silentSignInResponse, 201, errorMsg);
                } else {
                    SdkUtils.setErrorMsg(silentSignInResponse, -1, errorMsg);
                }
                SdkUtils.callBackResponse(responseListener, silentSignInResponse);
            }
        }).build();
        RequestAgent.getInstance(context).addTask(requestTask);
    }

    /**
     * 时间戳错误且请求次数未超过1次时重试
     */
    private boolean isRetrySilentSignIn(int errorCode, int requestTimes) {
        NetworkLogger.logInfo(TAG, "retCode:" + errorCode + ", requestTimes:" + requestTimes, true);
        return (errorCode == 20021802) && requestTimes <= 1;
    }

    @Override
    public void notification(NotificationRequest request, OnResponseListener responseListener) {
        NetworkLogger.logInfo(TAG, "notification begin", true);
        NotificationResponse notificationResponse = new NotificationResponse.Builder().build();
        if (StringUtil.isEmpty(request.getMailAddress())) {
            SdkUtils.setErrorMsg(notificationResponse, 2, "mail address is Empty");
            SdkUtils.callBackResponse(responseListener, notificationResponse);
            return;
        }
        if (!StringsUtil.isValidEmail(request.getMailAddress())) {
            SdkUtils.setErrorMsg(notificationResponse, 2, "mail address is invalid");
            SdkUtils.callBackResponse(responseListener, notificationResponse);
            return;
        }
        AccountSharedPreference accountSharedPreference = AccountSpManager.getInstance().findAccount(request.getMailAddress());
        if (accountSharedPreference == null) {
            SdkUtils.setErrorMsg(notificationResponse, 10, "mail address is not logged in");
            SdkUtils.callBackResponse(responseListener, notificationResponse);
            return;
        }
        NetworkLogger.logInfo(TAG, "notification success", true);
        // Success is reported to the listener before the switch is written, so the listener runs
        // while the old value is still stored.
        SdkUtils.setErrorMsg(notificationResponse, 0, "notification success");
        SdkUtils.callBackResponse(responseListener, notificationResponse);
        // Stores request.isOn() on the cached account. No network request is made.
        accountSharedPreference.setNewMailRemindSwitch(request.isOn());
    }

    @Override
    public void getUserAttr(UserInfoRequest request, OnResponseListener responseListener) {
        NetworkLogger.logInfo(TAG, "getUserAttr begin", true);
        UserAttrResponse userInfoResponse = new UserAttrResponse.Builder().build();
        if (StringUtil.isEmpty(request.getMailAddress())) {
            SdkUtils.setErrorMsg(userInfoResponse, 2, "mail address is empty");
            SdkUtils.callBackResponse(responseListener, userInfoResponse);
            return;
        }
        if (!StringsUtil.isValidEmail(request.getMailAddress())) {
            SdkUtils.setErrorMsg(userInfoResponse, 2, "mail address is invalid");
            SdkUtils.callBackResponse(responseListener, userInfoResponse);
            return;
        }
        AccountSharedPreference accountSharedPreference = AccountSpManager.getInstance().findAccount(request.getMailAddress());
        if (accountSharedPreference == null) {
            SdkUtils.setErrorMsg(userInfoResponse, 10, "mail address is not logged in");
            SdkUtils.callBackResponse(responseListener, userInfoResponse);
            return;
        }
        String nickName = accountSharedPreference.getNickName();
        String userHeadUrl = accountSharedPreference.getAvatarUrl();
        userInfoResponse.setNickName(nickName);
        userInfoResponse.setAvatarUrl(userHeadUrl);
        SdkUtils.setErrorMsg(userInfoResponse, 0, "get user attribute success");
        SdkUtils.callBackResponse(responseListener, userInfoResponse);
    }


    /**
     * Maps a response type to an empty response object. SIGN_RESPONSE gives a SignInResponse, and
     * any type without a case gives null.
     */
    private PetalMailResponse buildPetalMailResponse(PetalMailResponseType type) {
        PetalMailResponse petalMailResponse = null;
        switch (type) {
            case SIGN_RESPONSE:
                petalMailResponse = new SignInResponse.Builder().build();
                break;
            default:
                break;
        }
        return petalMailResponse;
    }

    /**
     * Sends the stored country-code data version with a fresh request id, the fixed device type
     * "CN" and an empty log-flow parent id. The result is only observed through
     * SupportCountryCodeCallback's logging.
     */
    private void getSupportCountryCode() {
        long countryCodeDataVer = AppSpPreferences.getInstance().getCountryCodeDataVer();
        String requestId = BaseUtil.randomUuid();
        String deviceType = "CN";
        String logFlowParentId = "";
        GetSupportCountryCodeUseCase.RequestValues requestValues = new GetSupportCountryCodeUseCase.RequestValues(requestId, countryCodeDataVer, deviceType, logFlowParentId);
        UseCaseHandler mUseCaseHandler = new UseCaseHandler(UseCaseThreadPoolScheduler.getInstance());
        mUseCaseHandler.execute(new GetSupportCountryCodeUseCase(), requestValues, new SupportCountryCodeCallback());
    }

    /**
     * Static, so it keeps no reference to the PetalMailAPiImp instance and holds only the uid that
     * needs unbinding.
     */
    private static class AccountLoginOutCallback implements UseCase.UseCaseCallback {
        private String uid = "";

        public AccountLoginOutCallback(String uid) {
            this.uid = uid;
        }

        @Override
        public void onSuccess(Bundle bundle) {
            NetworkLogger.logInfo(TAG, "signOut onSuccess " + bundle.getInt("retCode"), true);
            // The uid is unbound only after the server confirms the logout. A failed logout leaves
            // it bound.
            UcsUtil.unBindUser(this.uid);
        }

        @Override
        public void onError(Bundle errorBundle) {
            NetworkLogger.logError(TAG, "signOut onError " + errorBundle.getInt("retCode"), true);
        }


    }


    /**
     * Both callbacks only log whether the stored support-country list is empty. Neither one
     * changes any state or reaches the caller's listener.
     */
    private static class SupportCountryCodeCallback implements UseCase.UseCaseCallback {

        @Override
        public void onSuccess(Bundle bundle) {
            NetworkLogger.logInfo(TAG, " supportCountryCode = " + StringUtil.isEmpty(AppSpPreferences.getInstance().getSupportCountryList()), true);
        }


        @Override
        public void onError(Bundle errorBundle) {
            NetworkLogger.logError(TAG, " supportCountryCode = " + StringUtil.isEmpty(AppSpPreferences.getInstance().getSupportCountryList()), true);
        }

    }
}
