/*
 * Drives account sign-in for the app: it builds the login Intent, then turns an authorization code
 * into an access token over queued HTTP requests, fetches account details and refreshes tokens.
 * Each network method builds a BaseRequest2, wraps it with a RequestCallback in a RequestTask and
 * queues it on RequestAgent, so results reach the caller only later, through the ResultCallback2.
 * A login status of 1 from the auth-code exchange chains into a second, cross-site login request.
 * Token responses are cached in a per-uid AccountSharedPreference before the callback runs, and
 * account-info responses cache the profile the same way.
 */
package com.huawei.hms.network.networkkit.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.huawei.hms.support.api.entity.auth.Scope;
import com.huawei.hms.support.picker.AccountPickerManager;
import com.huawei.hms.support.picker.request.AccountPickerParams;
import com.huawei.hms.support.picker.request.AccountPickerParamsHelper;
import com.huawei.hwidauth.api.DeviceUtil;
import com.huawei.hwidauth.api.HuaweiIdAuthManager;
import com.huawei.hwidauth.api.HuaweiIdAuthParamsHelper;
import com.huawei.mail.api.request.SignInRequest;
import com.huawei.mail.api.utils.HaUrlUtil;
import com.huawei.mail.api.utils.UcsUtil;
import com.huawei.panshi.foundation.network.base.BaseRequest2;
import com.huawei.panshi.foundation.network.base.RequestAgent;
import com.huawei.panshi.foundation.network.base.RequestCallback;
import com.huawei.panshi.foundation.network.base.RequestTask;
import com.huawei.secure.android.common.intent.SafeBundle;
import com.huawei.wisesecurity.ucs.common.exception.UcsException;
import com.huawei.wisesecurity.ucs.sms.SmsClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class AccountApiImpl implements ActivityMarker {

    /**
     * Created eagerly when the class is loaded, so the constructor's context lookup runs at that
     * moment.
     */
    private static AccountApiImpl instance = new AccountApiImpl();

    /**
     * Whatever AppContextHolder returns at class load is kept for the life of the process and used
     * for every request, picker and preference write; it is never reassigned.
     */
    private Context context;

    private AccountApiImpl() {
        context = AppContextHolder.getInstance().getContext();
    }

    public static AccountApiImpl getInstance() {
        return instance;
    }

    /**
     * Builds the sign-in Intent for the login type in signInInfo, and the caller starts it.
     * countries is used only by the LOGIN_SYSTEM branch, as an extra, and activity only by the
     * LOGIN_H5 branch. signInInfo must be non-null, since its login type is read for the first log
     * line.
     */
    public Intent getAccountPickerIntent(Activity activity, String countries, String loginUrlPrefix,
        SignInRequest signInInfo) {
        NetworkLogger.logInfo("AccountApiImpl", "get account picker intent, loginType = " +
                signInInfo.getLoginType().getValue(), true);
        //权限列表
        List<Scope> requestScopes = new ArrayList<>();
        // Two scopes are always requested; isPetalMail adds two more, otherwise one more, giving
        // four or three in total.
        requestScopes.add(new Scope("https://www.huawei.com/auth/account/updatebirthday"));
        requestScopes.add(new Scope("https://www.huawei.com/auth/account/petal.email"));
        if (PackageUtil.isPetalMail()) {
            requestScopes.add(new Scope("https://www.huawei.com/auth/account/accountlist"));
            requestScopes.add(new Scope("https://www.huawei.com/auth/account/security.accountlist"));
        } else {
            requestScopes.add(new Scope("https://www.huawei.com/auth/petalmail/compose"));
        }

        // The value from BaseUtil.getRequestId fills the lang query parameter below.
        String locale = BaseUtil.getRequestId(context);
        String clientId = signInInfo.getClientId();
        String themeName = ThemeUtils.getThemeName(context);
        // Derived before loginUrlPrefix is reassigned, so the redirect never carries the appLogin
        // query. Every "dev" plus one digit plus hyphen is removed, e.g. a prefix "dev2-mail"
        // gives the redirect "mail/#/callback".
        String redirectUrl = loginUrlPrefix.replaceAll("dev\\d-", "") + "/#/callback";

        // The three values are inserted by String.format as they are, without URL encoding.
        loginUrlPrefix = loginUrlPrefix + String.format("/#/appLogin?lang=%s&clientId=%s&themeName=%s", locale, clientId, themeName);
        Intent intent;
        switch (signInInfo.getLoginType()) {
            case LOGIN_H5: {
                List<String> scopeStrList = new ArrayList<>();
                // Scope.toString supplies each string the H5 service receives; the array below is
                // sized from requestScopes, which has the same length as scopeStrList.
                for (Scope s : requestScopes) {
                    scopeStrList.add(s.toString());
                }

                String deviceId = signInInfo.getDeviceId();
                // Only the device id is supplied; the other three device-info arguments are empty
                // strings, here and in the LOGIN_SYSTEM branch.
                String dev = DeviceUtil.getDeviceInfo("", deviceId, "", "");
                intent = HuaweiIdAuthManager.getService(activity, new HuaweiIdAuthParamsHelper().setLoginMode(1)
                        .setUrl(loginUrlPrefix)
                        .setRedirectUri(redirectUrl)
                        .setScopes(scopeStrList.toArray(new String[requestScopes.size()]))
                        .setExtendsParam("")
                        .setDeviceInfo(dev)
                        .createParams())
                        .getSignInIntent();
                break;
            }
            case LOGIN_SYSTEM: {
                String deviceId = signInInfo.getDeviceId();
                String dev = DeviceUtil.getDeviceInfo("", deviceId, "", "");
                AccountPickerParamsHelper paramsHelper = new AccountPickerParamsHelper()
                        .setRedirecturl(redirectUrl)
                        .setAuthorizationCode()
                        .setProfile()
                        .setScopeList(requestScopes)
                        .setDeviceInfo(dev)
                        .setLoginUrl(loginUrlPrefix);
                AccountPickerParams params = paramsHelper.createParams();
                // getStatusCode passes 0 or 1 depending on the picker preference; the extras below
                // are added after signIn returns, on top of whatever the picker put in the Intent.
                intent = AccountPickerManager.getService(context, params, getStatusCode()).signIn();
                intent.putExtra("isCountryCodeSucc", true);
                intent.putExtra("petalMailSupportCountryList", countries);
                intent.putExtra("ui_style", 0);
                intent.putExtra("petalMailFlag", 1);
                intent.putExtra("intent.extra.isfullscreen", true);
                break;
            }
            default: {
                // An empty Intent is returned instead of null; it names no component or action.
                intent = new Intent();
                NetworkLogger.logError("AccountApiImpl", "invalid loginType!", true);
            }
        }
        return intent;
    }

    /**
     * Maps the isPickerOn preference to 0 when on and 1 when off; it is read on every call, so a
     * changed preference applies to the next picker Intent.
     */
    private int getStatusCode() {
        if (AppSpPreferences.getInstance().isPickerOn()) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Exchanges the authorization code for an access token. Status 0 caches the login and returns
     * a TaggedInfo; status 1 hands siteDomain and encrypedRT from the response to crossSiteIdLogin
     * with the same callback; any other status reports 1013. Request failures arrive in onFail and
     * become a BaseInfo.
     */
    public void getAtFromAuthCode(@NonNull final String transId, @NonNull final String authCode, @NonNull final ResultCallback2 callback) {
        NetworkLogger.logInfo("AccountApiImpl", "getAtFromAuthCode, transId=" + transId, true);
        // Reports the login-request event with no result bundle before anything is queued.
        notifyResult("PETAL_MAIL_LOGIN_REQ", transId, (SafeBundle) null);
        ConnectionInfo connection = new ConnectionInfo();
        try {
            // The auth code travels in the path field, URL-encoded as UTF-8; on an encoding
            // failure code 1000 is reported and nothing is queued.
            connection.setPath(URLEncoder.encode(authCode, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            NetworkLogger.logError("AccountApiImpl", "getAtFromAuthCode encode error.", true);
            callback.onResult(1000, buildErrorResult(1000, "encode authCode error", transId));
            return;
        }
        // ConnectionInfo fields carry request data here: port 0, the transId in host and UcsUtil's
        // public key in query; crossSiteIdLogin sets port 1 instead.
        connection.setPort(0);
        connection.setHost(transId);
        connection.setQuery(UcsUtil.getPublicKey());

        BaseRequest2 request = new AccountLoginHttpRequest(connection);
        RequestTask task = new RequestTask.RequestTaskBuilder(context, request, new RequestCallback(context) {
            @Override
            public void onSuccess(Bundle bundle) {
                SafeBundle safeBundle = new SafeBundle(bundle);
                // A missing loginStatus defaults to 0 and is handled as the success case.
                int loginStatus = safeBundle.getInt("loginStatus", 0);
                NetworkLogger.logInfo("AccountApiImpl", "getAtFromAuthCode success, loginStatus=" + loginStatus, true);

                if (loginStatus == 0) {
                    // The caching calls complete before onSuccess is invoked, so the preferences
                    // already hold the new session when the callback runs.
                    cacheLoginInfo(safeBundle);
                    TaggedInfo res = buildTokenResult(transId, safeBundle);
                    callback.onSuccess(res);
                } else if (loginStatus == 1) {
                    String siteDomain = safeBundle.getString("siteDomain");
                    String encryptedRt = safeBundle.getString("encrypedRT");
                    // The caller's result now comes from crossSiteIdLogin; this branch calls the
                    // callback itself no further.
                    crossSiteIdLogin(transId, siteDomain, encryptedRt, callback);
                } else {
                    NetworkLogger.logWarn("AccountApiImpl", "login unknown status: " + loginStatus, true);
                    callback.onResult(1013, buildErrorResult(1013,
                            "login unknown status: " + loginStatus, transId));
                }
            }

            @Override
            public void onFail(Bundle bundle) {
                NetworkLogger.logError("AccountApiImpl", "getAtFromAuthCode onFail", true);
                SafeBundle safeBundle = new SafeBundle(bundle);
                // buildResult copies code, msg, data and transId from the failure bundle, and
                // res.getCode() becomes the first callback argument.
                BaseInfo res = buildResult(safeBundle);
                if (callback != null) {
                    callback.onResult(res.getCode(), res);
                }
            }
        }).build();

        RequestAgent.getInstance(context).addTask(task);
    }

    /**
     * Fetches account details; on success buildAccountInfo builds the AccountInfo and also caches
     * the profile under the uid.
     */
    public void getAccountInfo(String serviceName, String uid, String token, String transId,
        String sessionTicket, final ResultCallback2 callback) {
        NetworkLogger.logInfo("AccountApiImpl", "enter getAccountInfo", true);
        BaseRequest2 request = new GetAccountInfoRequest(serviceName, uid, token, transId, sessionTicket);
        RequestTask task = new RequestTask.RequestTaskBuilder(context, request, new RequestCallback(context) {
            @Override
            public void onSuccess(Bundle bundle) {
                NetworkLogger.logInfo("AccountApiImpl", "getAccountInfo onSuccess.", true);
                SafeBundle safeBundle = new SafeBundle(bundle);
                AccountInfo res = buildAccountInfo(safeBundle);
                callback.onSuccess(res);
            }

            @Override
            public void onFail(Bundle bundle) {
                NetworkLogger.logInfo("AccountApiImpl", "getAccountInfo onFail.", true);
                SafeBundle safeBundle = new SafeBundle(bundle);
                BaseInfo res = buildResult(safeBundle);
                if (callback != null) {
                    callback.onResult(res.getCode(), res);
                }
            }
        }).build();
        RequestAgent.getInstance(context).addTask(task);
    }

    /**
     * Refreshes the token from fields stored in info, which must be non-null; its getters turn
     * null into "", and its transId is passed as the serviceName argument.
     */
    public void refreshAccessToken(String transId, AccountInfo info, final ResultCallback2 callback) {
        String userId = info.getUid();
        String regCountry = info.getRegCountry();
        String serviceName = info.getTransId();
        String sessionTicket = info.getSessionTicket();
        getAccessToken(transId, userId, regCountry, serviceName, sessionTicket, callback);
    }

    /**
     * Success caches the login and returns the same TaggedInfo shape as the auth-code flow; unlike
     * that flow, no loginStatus is checked.
     */
    private void getAccessToken(String transId, String uid, String regCountry,
        String serviceName, final String sessionTicket, final ResultCallback2 callback) {
        BaseRequest2 request = new GetAccessTokenRequest(transId, uid, regCountry, serviceName, sessionTicket);
        RequestTask task = new RequestTask.RequestTaskBuilder(context, request, new RequestCallback(context) {
            @Override
            public void onSuccess(Bundle bundle) {
                NetworkLogger.logInfo("AccountApiImpl", "getAccessToken onSuccess.", true);
                SafeBundle safeBundle = new SafeBundle(bundle);
                cacheLoginInfo(safeBundle);
                TaggedInfo res = buildTokenResult(transId, safeBundle);
                if (callback != null) {
                    callback.onSuccess(res);
                }
            }

            @Override
            public void onFail(Bundle bundle) {
                SafeBundle safeBundle = new SafeBundle(bundle);
                // code and msg are read here only for the log; buildResult reads them again for
                // the result.
                NetworkLogger.logInfo("AccountApiImpl", "getAccessToken onFail " +
                    safeBundle.getInt("code") + " " + safeBundle.getString("msg"), true);
                BaseInfo res = buildResult(safeBundle);
                if (callback != null) {
                    callback.onResult(res.getCode(), res);
                }
            }
        }).build();
        RequestAgent.getInstance(context).addTask(task);
    }

    /**
     * Second hop of the auth-code login, sent to siteDomain with encryptedRt in the scheme field.
     * Only status 0 succeeds; status 1 is not followed again here, so a further redirect ends in
     * 1013 rather than another hop.
     */
    private void crossSiteIdLogin(@NonNull String transId, String siteDomain, String encryptedRt, ResultCallback2 callback) {
        NetworkLogger.logInfo("AccountApiImpl", "crossSiteIdLogin...", true);
        ConnectionInfo connection = new ConnectionInfo();
        connection.setScheme(encryptedRt);
        connection.setPort(1);
        connection.setQuery(UcsUtil.getPublicKey());

        BaseRequest2 request = new AccountLoginHttpRequest(true, siteDomain, connection);
        // The transId is set on the request itself here, while getAtFromAuthCode passes it through
        // the host field.
        request.setTransId(transId);
        RequestTask task = new RequestTask.RequestTaskBuilder(context, request, new RequestCallback(context) {
            @Override
            public void onSuccess(Bundle bundle) {
                SafeBundle safeBundle = new SafeBundle(bundle);
                int loginStatus = safeBundle.getInt("loginStatus", 0);
                NetworkLogger.logInfo("AccountApiImpl", "crossSiteIdLogin onSuccess, login status=" + loginStatus, true);
                if (loginStatus == 0) {
                    cacheLoginInfo(safeBundle);
                    TaggedInfo res = buildTokenResult(transId, safeBundle);
                    callback.onSuccess(res);
                } else {
                    NetworkLogger.logWarn("AccountApiImpl", "login unknown status: " + loginStatus, true);
                    callback.onResult(1013, buildErrorResult(1013,
                            "login unknown status: " + loginStatus, transId));
                }
            }

            @Override
            public void onFail(Bundle bundle) {
                NetworkLogger.logInfo("AccountApiImpl", "crossSiteIdLogin onFail", true);
                SafeBundle safeBundle = new SafeBundle(bundle);
                BaseInfo res = buildResult(safeBundle);
                if (callback != null) {
                    callback.onResult(res.getCode(), res);
                }
            }
        }).build();

        RequestAgent.getInstance(context).addTask(task);
    }

    /**
     * Turns a result bundle into a BaseInfo holding its code and msg, or passes null when there is
     * no bundle, then hands it to notifyResultObject.
     */
    private void notifyResult(String eventId, String transId, SafeBundle safeBundle) {
        if (safeBundle != null) {
            BaseInfo res = new BaseInfo();
            res.setCode(safeBundle.getInt("code"));
            res.setDetail(safeBundle.getString("msg"));
            notifyResultObject(eventId, transId, res);
        } else {
            notifyResultObject(eventId, transId, (BaseInfo) null);
        }
    }

    private void notifyResultObject(String eventId, String transId, BaseInfo resultObject) {
    }

    private BaseInfo buildResult(SafeBundle safeBundle) {
        BaseInfo resultInfo = new BaseInfo();
        fillResult(resultInfo, safeBundle);
        return resultInfo;
    }

    private TaggedInfo buildErrorResult(int code, String msg, String transId) {
        TaggedInfo resultInfo = new TaggedInfo();
        resultInfo.setCode(code);
        resultInfo.setMessage(msg);
        resultInfo.setTransId(transId);
        return resultInfo;
    }

    /**
     * TaggedInfo fields are reused: tag holds regCountry, name the access token and description
     * the uid, and callers must read them that way.
     */
    private TaggedInfo buildTokenResult(String transId, SafeBundle safeBundle) {
        TaggedInfo resultInfo = new TaggedInfo();
        resultInfo.setTag(safeBundle.getString("regCountry"));
        resultInfo.setName(safeBundle.getString("accessToken"));
        resultInfo.setDescription(safeBundle.getString("uid"));
        resultInfo.setTransId(transId);
        return resultInfo;
    }

    /**
     * Besides building a SignInAccountInfo, this writes profile fields to the uid's preferences,
     * so every successful getAccountInfo caches the profile.
     */
    private AccountInfo buildAccountInfo(SafeBundle safeBundle) {
        AccountInfo resultInfo = new SignInAccountInfo();
        resultInfo.setNickName(safeBundle.getString("nickName"));
        resultInfo.setChildRefuse(safeBundle.getInt("isChildRefuse"));
        resultInfo.setNeedBirthday(safeBundle.getInt("needBirthday"));
        resultInfo.setNeedPetalMail(safeBundle.getInt("needPetalMail"));
        resultInfo.setAvatarUrl(safeBundle.getString("avatarUrl"));
        resultInfo.setMailAddr(safeBundle.getString("mailAddr"));
        resultInfo.setUid(safeBundle.getString("uid"));
        resultInfo.setRegCountry(safeBundle.getString("regCountry"));
        resultInfo.setTransIdCompat(safeBundle.getString("transId"));
        resultInfo.setHashUsername(safeBundle.getString("hashUsername"));
        resultInfo.setAnonymousInfo(safeBundle.getString("anonymousInfo"));
        cacheUserProfile(safeBundle);
        return resultInfo;
    }

    /**
     * Maps response keys to BaseInfo: code to code, msg to detail, data to summary and transId to
     * extra.
     */
    private void fillResult(BaseInfo baseInfo, SafeBundle safeBundle) {
        baseInfo.setCode(safeBundle.getInt("code"));
        baseInfo.setDetail(safeBundle.getString("msg"));
        baseInfo.setSummary(safeBundle.getString("data"));
        baseInfo.setExtra(safeBundle.getString("transId"));
    }

    /**
     * Does nothing, not even the UCS binding, when uid is empty. Otherwise it binds first and then
     * writes session, token, country and site servers to the preference store named after the uid,
     * so each account keeps its own store.
     */
    private void cacheLoginInfo(SafeBundle bundle) {
        String userId = bundle.getString("uid");

        if (StringUtil.isEmpty(userId)) {
            NetworkLogger.logError("AccountApiImpl", "cacheLoginInfo uid is empty", true);
            return;
        }
        NetworkLogger.logInfo("AccountApiImpl", "cacheLoginInfo uid " + userId, false);

        bindUcsUser(bundle, userId);

        String prefName = AccountSharedPreference.getAccountSpName(userId);
        // A fresh preference object for the same name is created on each call, so this method and
        // cacheUserProfile write into one per-uid store.
        AccountSharedPreference sharedPreference = new AccountSharedPreference(prefName, "");
        sharedPreference.setUid(userId);
        sharedPreference.setSessionId(bundle.getString("sessionId"));
        sharedPreference.setSessionExpireTime(bundle.getLong("sessionExpireTime"));
        sharedPreference.setAccessToken(bundle.getString("accessToken"));
        sharedPreference.setRegCountry(bundle.getString("regCountry"));

        sharedPreference.setSiteDomain(bundle.getString("siteDomain"));
        sharedPreference.setSiteImapServer(bundle.getString("siteIMAPServer"));
        sharedPreference.setSiteSmtpServer(bundle.getString("siteSMTPServer"));
    }

    /**
     * Same empty-uid guard as cacheLoginInfo; writes only the display fields to the same per-uid
     * store.
     */
    private void cacheUserProfile(SafeBundle bundle) {
        String userId = bundle.getString("uid");

        if (StringUtil.isEmpty(userId)) {
            NetworkLogger.logError("AccountApiImpl", "cacheLoginInfo uid is empty", true);
            return;
        }

        NetworkLogger.logInfo("AccountApiImpl", "cacheLoginInfo uid " + userId, false);

        String prefName = AccountSharedPreference.getAccountSpName(userId);
        AccountSharedPreference sharedPreference = new AccountSharedPreference(prefName, "");
        sharedPreference.setNickName(bundle.getString("nickName"));
        sharedPreference.setMailAddr(bundle.getString("mailAddr"));
        sharedPreference.setHashUsername(bundle.getString("hashUsername"));
        sharedPreference.setAvatarUrl(bundle.getString("avatarUrl"));
    }

    /**
     * Sets the HA URL for the user before fetching the client with it, then binds the
     * encryptedUcsRT value to the uid. Any Exception is caught and logged, so a failed binding
     * does not stop cacheLoginInfo from writing the preferences.
     */
    private void bindUcsUser(SafeBundle bundle, String userId) {
        try {
            HaUrlUtil.setHaUrl(userId);
            SmsClient smsClient = UcsUtil.getClient(context, HaUrlUtil.getHaUrl(userId));
            String encryptedUcsRt = bundle.getString("encryptedUcsRT");
            NetworkLogger.logInfo("AccountApiImpl", "encryptedUcsRt received", false);
            NetworkLogger.logInfo("AccountApiImpl", "userId = " + userId, false);
            NetworkLogger.logInfo("AccountApiImpl", "encryptedUcsRT bind user", true);
            smsClient.bindUser(encryptedUcsRt, userId);
        } catch (UcsException e) {
            NetworkLogger.logError("AccountApiImpl", "bind user failed.exception = " + e.getMessage(), true);
        } catch (Exception e) {
            NetworkLogger.logError("AccountApiImpl", "bind user other error " + e.getMessage(), true);
        }
    }
}
