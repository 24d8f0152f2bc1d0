/*
 * Wraps the PetalMailApi client for mail account use: setting it up, building sign-in intents,
 * signing out, and keeping one OAuth access token per address in a private SharedPreferences file.
 * Callers share one instance from getInstance, and API calls go through initPetalMailApi, which
 * runs init until it succeeds and then answers from the bInitSuccess flag. Each token is saved as
 * a serialized LiveSession passed through PasswordUtil, keyed by the lower-cased address, with an
 * expiry 50 minutes after saving. refreshAccessTokenSync checks that expiry and, once it has
 * passed, blocks on a silent sign-in to get a new token. buildAuthData turns a sign-in response
 * into IMAP and SMTP HostAuth settings for account setup.
 */
package com.android.email;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.SystemClock;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.android.email.activity.setup.AccountSettingsUtils;
import com.android.email.activity.setup.SetupDataFragment;
import com.android.email.oauth20.microsoft.LiveSession;
import com.android.emailcommon.Device;
import com.android.emailcommon.mail.AuthenticationFailedException;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.utility.Utility;
import com.huawei.emailcommon.encrypt.PasswordUtil;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.mail.api.PetalMail;
import com.huawei.mail.api.PetalMailApi;
import com.huawei.mail.api.constants.LoginTypeEnum;
import com.huawei.mail.api.request.SignInRequest;
import com.huawei.mail.api.request.SignOutRequest;
import com.huawei.mail.api.request.SilentSignInRequest;
import com.huawei.mail.api.response.PetalMailResponse;
import com.huawei.mail.api.response.SignInResponse;
import com.huawei.mail.api.response.SilentSignInResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

/**
 * PetalMail Helper, it is a wrapper class of all PetalMail event
 *
 */
public class PetalMailHelper {
    private static final String TAG = "PetalMailHelper";
    /**
     * Name of the preferences file holding one entry per mail address, each value being the
     * PasswordUtil-processed LiveSession JSON.
     */
    private static final String SHARED_PREFERENCES_NAME = "petalmail_mail";
    /**
     * Set only inside the init callback when the return code is 0, and never reset, so after one
     * success later init requests skip the API call.
     */
    private boolean bInitSuccess = false;
    /**
     * Only written and read through setLoginPetalMailState and isLoginPetalMail; nothing else in
     * this class looks at it.
     */
    private boolean isLoginPetalMail = false;
    /**
     * Stays null when the feature is unsupported, so methods that use it without the support check
     * expect a supported build.
     */
    private PetalMailApi petalMailApi;
    /**
     * Stays null when the feature is unsupported; every token method checks it for null before
     * reading or writing.
     */
    private SharedPreferences preferences;

    private PetalMailHelper() {
        // Both the API client and the preferences are created only on a supported build, and only
        // once, because the constructor runs once through SingletonHolder.
        if (isSupportPetalMailFeature()) {
            petalMailApi = PetalMail.getPetalMailApi(HwUtils.getAppContext());
            preferences = HwUtils.getAppContext()
                    .getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        }
    }

    /**
     * Touching SingletonHolder here loads that class on first use, and the JVM class-loading rules
     * make its INSTANCE field initialize exactly once, even with several threads.
     */
    public static final PetalMailHelper getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * init PetalMail api
     */
    public void initPetalMailApi() {
        // Same as the listener form, but with a null listener, so callBack drops the result.
        initPetalMailApi(null);
    }

    public boolean isbInitSuccess() {
        return bInitSuccess;
    }

    /**
     * init PetalMail api
     *
     * @param listener init petalMail api listener
     */
    public void initPetalMailApi(OnPetalMailListener listener) {
        // An unsupported build answers false at once, so callers such as loginOutPetalMail and
        // silentSignInSync can rely on getting a result.
        if (!isSupportPetalMailFeature()) {
            LogUtils.error(TAG, "petalMail initPetalMail fail no support");
            callBack(listener, false);
            return;
        }
        // An earlier success short-circuits here. Because the flag is set asynchronously, two
        // calls made before the first callback arrives can both reach petalMailApi.init.
        if (bInitSuccess) {
            LogUtils.info(TAG, "petalMail initPetalMail success");
            callBack(listener, true);
            return;
        }

        petalMailApi.init(response -> {
            if (response == null) {
                LogUtils.error(TAG, "petalMail initPetalMail fail response is null");
                callBack(listener, false);
                return;
            }
            LogUtils.info(TAG,
                    "petalMail initPetalMail response " + response.getRetCode() + " " + response.getErrorMsg());
            // Only return code 0 counts as success. Any other code reports false and leaves
            // bInitSuccess false, so the next call tries init again.
            if (response.getRetCode() == 0) {
                bInitSuccess = true;
                callBack(listener, true);
            } else {
                callBack(listener, false);
            }
        });

    }

    /**
     * parsePetalMailResponse
     *
     * @param type response type
     * @param intent response intent
     * @return PetalMailResponse
     */
    public PetalMailResponse parsePetalMailResponse(PetalMailApi.PetalMailResponseType type, Intent intent) {
        // Hands the result Intent of the sign-in activity to the API for parsing; whether the
        // result can be used is checked by isValidSignInResponse.
        return petalMailApi.parsePetalMailResponse(type, intent);
    }

    /**
     * getSignIntent
     *
     * @param mailAddress mailAddress
     * @param isSystem login system
     * @return sign intent
     */
    public Intent getSignIntent(String mailAddress, boolean isSystem) {
        String deviceId = getDeviceId();
        String clientId = getAppId();
        String address = mailAddress;
        // An address that Utility.isPetalMailAddress rejects is sent as an empty string, so the
        // sign-in page opens with no address filled in.
        if (!Utility.isPetalMailAddress(address)) {
            address = "";
        }
        // The web login is the default; isSystem switches it to the system login type.
        LoginTypeEnum loginType = LoginTypeEnum.LOGIN_H5;
        if (isSystem) {
            loginType = LoginTypeEnum.LOGIN_SYSTEM;
        }
        SignInRequest signInRequest = new SignInRequest();
        signInRequest.setDeviceId(deviceId);
        signInRequest.setClientId(clientId);
        signInRequest.setMailAddress(address);
        signInRequest.setLoginType(loginType);
        // The request always reports the agreement state as accepted.
        signInRequest.setRomAgreementState(true);
        return petalMailApi.signIntent(signInRequest);
    }

    /**
     * log out of petalMail
     *
     * @param mailAddress mail address
     */
    public void loginOutPetalMail(String mailAddress) {
        // Only addresses that pass the support check are signed out; others return without
        // touching stored tokens.
        if (!isSupportPetalMailFeature(mailAddress)) {
            return;
        }
        // The local token is cleared before and apart from the remote sign-out. It is gone even
        // when init fails and signOut never runs.
        clearAccessToken(mailAddress);
        initPetalMailApi(isInitSuccess -> {
            if (isInitSuccess) {
                loginOut(mailAddress);
            }
        });
    }

    private void loginOut(String mailAddress) {
        // The sign-out result is only logged; no caller is told whether the remote sign-out
        // succeeded.
        petalMailApi.signOut(new SignOutRequest(mailAddress),
                response -> {
                    if (response == null) {
                        return;
                    }
                    LogUtils.info(TAG,
                            "petalMail initPetalMail response " + response.getRetCode() + " "
                                    + response.getErrorMsg());
                });
    }

    /**
     * refresh Access Token
     *
     * @param mailAddress mail address
     * @return accessToken
     */
    public synchronized String refreshAccessTokenSync(String mailAddress) throws AuthenticationFailedException {
        // Gives an empty string for unsupported addresses. The method is synchronized, so
        // concurrent refreshes for the same or different addresses run one after another and the
        // second normally sees the token the first one saved.
        if (!isSupportPetalMailFeature(mailAddress)) {
            return "";
        }
        boolean isTokenExpired = isAccessTokenExpired(mailAddress);
        // A token that has not expired is returned as it is. When there is no network, the stored
        // token is returned even if expired, or an empty string if none is stored, rather than
        // trying a sign-in that would fail.
        if (!isTokenExpired || !HwUtils.isNetworkInfoAvailable(HwUtils.getAppContext())) {
            return getAccessToken(mailAddress);
        }

        PetalMailResponse response = null;
        String accessToken;
        String errorMsg = "";
        // Makes at most two silent sign-in attempts. A null response from a 10-second timeout, a
        // non-zero code, or a successful response with an empty token each use up one attempt.
        for (int i = 0; i < 2; i++) {
            PetalMailResponse[] responses = silentSignInSync(mailAddress);
            response = responses[0];
            if (response == null) {
                LogUtils.info(TAG, "getAccessTokenSync is null");
                continue;
            }
            int errorCode = response.getRetCode();
            errorMsg = response.getErrorMsg();
            LogUtils.info(TAG, "getAccessTokenSync response " + errorCode + " " + errorMsg);
            if (response.getRetCode() != 0) {
                continue;
            }
            if (response instanceof SilentSignInResponse) {
                accessToken = ((SilentSignInResponse) response).getAccessToken();
                LogUtils.info(TAG, "getAccessTokenSync accessToken isEmpty " + TextUtils.isEmpty(accessToken));
                if (!TextUtils.isEmpty(accessToken)) {
                    setAccessToken(mailAddress, accessToken);
                    return accessToken;
                }
                continue;
            }
            // A successful response that is not a SilentSignInResponse carries no token, so the
            // stored token is returned instead.
            return getAccessToken(mailAddress);
        }
        // After two failed attempts the stored expiry is set to now, so the next call tries again
        // instead of trusting the old token. The error code is 1001, and the message comes from
        // the last response that had one.
        getInstance().setAccessTokenExpired(mailAddress);
        throw new AuthenticationFailedException(1001, errorMsg);
    }

    /**
     * Turns the callback-based init and silentSignIn into a blocking call. The one-element array
     * lets the callback lambda hand back its response, and the latch wakes the caller when it
     * arrives.
     */
    private PetalMailResponse[] silentSignInSync(String mailAddress) {
        long beginTime = System.currentTimeMillis();
        // The slot stays null if no callback arrives before the timeout, and
        // refreshAccessTokenSync treats null as a failed attempt.
        PetalMailResponse[] responses = new PetalMailResponse[]{null};
        CountDownLatch mCountDownLatch = new CountDownLatch(1);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // The worker thread only starts init. The response comes later in the API callback, which
        // counts the latch down.
        Future<?> submit = executor.submit(() -> {
            // sync interface
            initPetalMailApi(isInitSuccess ->
                    petalMailApi.silentSignIn(new SilentSignInRequest(mailAddress), response -> {
                        responses[0] = response;
                        mCountDownLatch.countDown();
                    }));
        });
        try {
            // Waits at most 10 seconds. The await's boolean result is ignored, so a timeout shows
            // up only as the null slot. A callback that arrives later writes into an array that
            // nobody reads any more.
            mCountDownLatch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            LogUtils.error(TAG, "silentSignInSync InterruptedException");
            // Sets the interrupt flag again so code further up the calling thread can still see
            // the interruption.
            Thread.currentThread().interrupt();
        } finally {
            // shutdown lets the submitted task finish but accepts no new work, so the single
            // thread ends once its task is done.
            executor.shutdown();
        }
        LogUtils.info(TAG, "silentSignInSync submit " + (submit != null) + " " +
                (System.currentTimeMillis() - beginTime));
        return responses;
    }

    /**
     * isSupportPetalMailFeature by address
     *
     * @param address address
     */
    public static boolean isSupportPetalMailFeature(String address) {
        // Needs both an address that Utility.isPetalMailAddress accepts and a supported build.
        return Utility.isPetalMailAddress(address) && isSupportPetalMailFeature();
    }

    /**
     * isSupportPetalMailFeature by email package name
     *
     */
    public static boolean isSupportPetalMailFeature() {
        // The feature counts as supported on any build whose email package name is not
        // "com.android.email", compared ignoring case.
        return !"com.android.email".equalsIgnoreCase(HwUtils.getEmailPackageName());
    }

    /**
     * Lets every path in initPetalMailApi report its result without checking for a null listener
     * itself.
     */
    private void callBack(OnPetalMailListener listener, boolean result) {
        if (listener == null) {
            return;
        }
        listener.onResult(result);
    }

    /**
     * Any IOException while reading the device id becomes an empty string, and that empty value is
     * sent in SignInRequest.
     */
    public static String getDeviceId() {
        try {
            return Device.getDeviceId(HwUtils.getAppContext());
        } catch (IOException e) {
            LogUtils.error(TAG, "Get device id failed");
        }
        return "";
    }

    /**
     * Reads the client id from the app's manifest meta-data. A missing context, PackageManager,
     * package, entry or any other exception gives an empty string.
     */
    public static String getAppId() {
        Context context = HwUtils.getAppContext();
        if (context == null) {
            LogUtils.error(TAG, "In getMetaDataAppId, context is null");
            return "";
        }
        PackageManager packageManager = context.getPackageManager();
        if (packageManager == null) {
            LogUtils.error(TAG, "In getMetaDataAppId, Failed to get 'PackageManager' instance.");
            return "";
        }
        try {
            ApplicationInfo appInfo = packageManager.getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (appInfo != null && appInfo.metaData != null) {
                Object appIdObj = appInfo.metaData.get("com.huawei.hms.client.appid");
                if (appIdObj != null) {
                    String value = String.valueOf(appIdObj);
                    // Removes an "appid=" prefix, which is six characters: a stored value
                    // "appid=12345" gives "12345". A value without the prefix is returned
                    // unchanged.
                    if (value.startsWith("appid=")) {
                        return value.substring(6);
                    }
                    return value;
                }
            }
            LogUtils.error(TAG, "In getMetaDataAppId, Failed to read meta data for the AppID.");
        } catch (PackageManager.NameNotFoundException exception) {
            LogUtils.error(TAG, "In getMetaDataAppId, Exception NameNotFoundException.");
        } catch (Exception exception) {
            LogUtils.error(TAG, "In getMetaDataAppId, Exception failed to read meta data for the AppID.");
        }
        return "";
    }

    /**
     * the mail address, accessToken, imapServer and smtpServer is valid?
     *
     * @param response SignInResponse
     * @return true or false
     */
    public static boolean isValidSignInResponse(SignInResponse response) {
        // buildAuthData splits the IMAP and SMTP server strings without checking for null, so a
        // response should pass this check before it is used there.
        if (response == null) {
            LogUtils.error(TAG, "isValidSignInResponse response is null");
            return false;
        }
        if (TextUtils.isEmpty(response.getAccessToken())
                || TextUtils.isEmpty(response.getMailAddress())
                || TextUtils.isEmpty(response.getImapServer())
                || TextUtils.isEmpty(response.getSmtpServer())) {
            LogUtils.error(TAG, "isValidSignInResponse response is error");
            return false;
        }
        return true;
    }

    public boolean isLoginPetalMail() {
        return isLoginPetalMail;
    }

    public void setLoginPetalMailState(boolean loginPetalMailState) {
        isLoginPetalMail = loginPetalMailState;
    }

    /**
     * Builds a filter that keeps only accounts whose hostAuthKeyRecv matches an existing HostAuth
     * _id, leaving out accounts without a receive host row.
     */
    private StringBuilder getAppendSelection() {
        return new StringBuilder().append("Account").append(".")
                .append("hostAuthKeyRecv").append(" in ( select ")
                .append("Account").append(".")
                .append("hostAuthKeyRecv").append(" from ")
                .append("Account").append(" join ").append("HostAuth")
                .append(" where ").append("HostAuth").append(".").append("_id")
                .append(" = ").append("Account").append(".")
                .append("hostAuthKeyRecv").append(")");
    }

    /**
     * Loads a map of all account email addresses to their ids.
     */
    public Map<String, Long> loadAllAccounts() {
        LogUtils.info(TAG, "loadAllAccounts");
        // Keys are addresses lower-cased with Locale.ENGLISH. If two accounts differ only in case,
        // the later row's id replaces the earlier one.
        Map<String, Long> accountsMap = new HashMap<>();
        StringBuilder appendSelection = getAppendSelection();
        Cursor cursor = null;
        try {
            cursor = HwUtils.getAppContext().getContentResolver()
                    .query(Account.CONTENT_URI, new String[]{"emailAddress", "_id"},
                            appendSelection.toString(), null, null);
            // If the query returns a null cursor, this call throws; the generic catch below
            // handles it and the method returns an empty map.
            int emailAddIndex = cursor.getColumnIndex("emailAddress");
            int accountIdIndex = cursor.getColumnIndex("_id");
            while (cursor.moveToNext()) {
                String emailName = cursor.getString(emailAddIndex);
                // A null or empty address is stored unchanged, so the map can hold a null key.
                if (!TextUtils.isEmpty(emailName)) {
                    emailName = emailName.toLowerCase(Locale.ENGLISH);
                }
                accountsMap.put(emailName, cursor.getLong(accountIdIndex));
            }
        } catch (SQLiteException e) {
            LogUtils.warn(TAG, "loadAllAccounts: e: " + e.toString());
        } catch (Exception e) {
            LogUtils.warn(TAG, "loadAllAccounts: fail");
        } finally {
            closeCursor(cursor);
        }
        return accountsMap;
    }

    /**
     * Any error from close is logged and dropped, so it cannot replace the result or an exception
     * from the caller's try block.
     */
    private void closeCursor(Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (SQLiteException e) {
                LogUtils.warn(TAG, "closeCursor: e: " + e.toString());
            } catch (Exception e) {
                LogUtils.warn(TAG, "closeCursor: fail");
            }
        }
    }

    /**
     * buildAuthData
     *
     * @param setupData setupData
     * @param response SignInResponse
     */
    public void buildAuthData(SetupDataFragment setupData, SignInResponse response) {
        // Fills the account being set up with OAuth login data, and expects a response that has
        // passed isValidSignInResponse. A null argument returns without changing anything.
        if (setupData == null || response == null) {
            return;
        }
        String mailAddress = response.getMailAddress();
        // set publicMailAddress and accountName
        setupData.setEmail(mailAddress);
        // The password stays empty because login uses the access token saved at the end of this
        // method.
        setupData.setPassword("");

        // build receive
        HostAuth recvHostAuth =
                setupData.getAccount().getOrCreateHostAuthRecv(HwUtils.getAppContext());
        recvHostAuth.mProtocol = "imap";
        recvHostAuth.mFlags = getHostAuthFlag();

        String imapServer = response.getImapServer();
        // Only a "host:port" value splits into exactly two parts, so "imap.example.com:993" sets
        // address imap.example.com and port 993. A host without a port, or one with more colons,
        // leaves the HostAuth address and port as they were.
        String[] imapServers = imapServer.split(":");
        if (imapServers.length == 2) {
            recvHostAuth.mAddress = imapServers[0];
            // A port that cannot be parsed is passed with 0 as the fallback value.
            recvHostAuth.mPort = HwUtils.parseInt(imapServers[1], 0);
        }
        recvHostAuth.setLogin(mailAddress, "");

        // build send
        HostAuth sendHostAuth =
                setupData.getAccount().getOrCreateHostAuthSend(HwUtils.getAppContext());
        sendHostAuth.mProtocol = "smtp";
        sendHostAuth.mFlags = getHostAuthFlag();

        String smtpServer = response.getSmtpServer();
        String[] smtpServers = smtpServer.split(":");
        if (smtpServers.length == 2) {
            sendHostAuth.mAddress = smtpServers[0];
            sendHostAuth.mPort = HwUtils.parseInt(smtpServers[1], 0);
        }
        sendHostAuth.setLogin(mailAddress, "");
        // The token is saved last and keyed by the response address, so later getAccessToken calls
        // for this account find it.
        setAccessToken(mailAddress, response.getAccessToken());
    }

    /**
     * set AccessToken to sp
     *
     * @param mailAddress mailAddress
     * @param accessToken accessToken
     */
    public void setAccessToken(String mailAddress, String accessToken) {
        // Nothing is saved when preferences are missing or either argument is empty, so an
        // existing entry is kept.
        if (preferences == null || TextUtils.isEmpty(mailAddress) || TextUtils.isEmpty(accessToken)) {
            LogUtils.error(TAG, "setAccessToken fail");
            return;
        }
        LiveSession petalSession = new LiveSession();
        petalSession.setAccessToken(accessToken);
        // The expiry is an elapsedRealtime value 3,000,000 ms ahead, which is 50 minutes. Saving
        // at elapsed time 1,000,000 stores 4,000,000, and isAccessTokenExpired reports expired
        // once the clock passes that.
        petalSession.setExpiresInStr(String.valueOf(SystemClock.elapsedRealtime() + 3000000L));
        String encryptedSession =
                PasswordUtil.plainText2FlagPswd(petalSession.jsonSerializeString(), HwUtils.getAppContext());
        SharedPreferences.Editor editor = preferences.edit();
        // Keys use Locale.ROOT lower case, the same as every other token method, so "User@X" and
        // "user@x" share one entry. commit writes synchronously before returning.
        editor.putString(mailAddress.toLowerCase(Locale.ROOT), encryptedSession);
        editor.commit();
        LogUtils.info(TAG, "setAccessToken success");
    }

    private int getHostAuthFlag() {
        return 13 | HostAuth.FLAG_OAUTH;
    }

    /**
     * setAccessTokenExpired
     *
     * @param mailAddress mailAddress
     */
    public void setAccessTokenExpired(String mailAddress) {
        // Nothing happens if no token is stored or the stored data cannot be parsed.
        if (preferences == null || TextUtils.isEmpty(mailAddress)) {
            return;
        }
        String token = preferences.getString(mailAddress.toLowerCase(Locale.ROOT), "");
        if (TextUtils.isEmpty(token)) {
            return;
        }
        String jsonLive = PasswordUtil.pswd2PlainText(token, HwUtils.getAppContext());
        LiveSession petalLiveSession = getLiveSession(jsonLive);
        if (petalLiveSession == null) {
            return;
        }
        // Only the expiry is moved to the current time, and the token is kept, so getAccessToken
        // still returns it while isAccessTokenExpired reports expired on any later check.
        petalLiveSession.setExpiresInStr(String.valueOf(SystemClock.elapsedRealtime()));
        String encryptedSession = PasswordUtil.plainText2FlagPswd(petalLiveSession.jsonSerializeString(), HwUtils.getAppContext());
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(mailAddress.toLowerCase(Locale.ROOT), encryptedSession);
        editor.commit();
    }

    /**
     * When preferences or the address are missing the answer is false (not expired), so
     * refreshAccessTokenSync then returns the empty stored value and does not sign in.
     */
    public boolean isAccessTokenExpired(String mailAddress) {
        if (preferences == null || TextUtils.isEmpty(mailAddress)) {
            return false;
        }
        String token = preferences.getString(mailAddress.toLowerCase(Locale.ROOT), "");
        boolean isSessionExpired = true;
        // A missing or cleared entry counts as expired, which starts a silent sign-in in
        // refreshAccessTokenSync.
        if (TextUtils.isEmpty(token)) {
            return isSessionExpired;
        }
        String jsonLive = PasswordUtil.pswd2PlainText(token, HwUtils.getAppContext());
        LiveSession petalLiveSession = getLiveSession(jsonLive);
        if (petalLiveSession == null) {
            return true;
        }
        // An expiry that cannot be parsed becomes 0, which is always below the elapsed clock and
        // so counts as expired.
        long expiresTime = HwUtils.parseLong(petalLiveSession.getExpiresInStr(), 0L);
        isSessionExpired = expiresTime < SystemClock.elapsedRealtime();
        LogUtils.info(TAG, "isSessionExpired " + isSessionExpired);
        return isSessionExpired;
    }

    /**
     * getAccessToken from sp
     *
     * @param mailAddress mailAddress
     * @return accessToken
     */
    public String getAccessToken(String mailAddress) {
        // Reverses what setAccessToken stores. It returns an empty string, never null, when
        // preferences, the address, the entry or a readable session is missing, and it does not
        // look at the expiry.
        LogUtils.info(TAG, "getAccessToken by sp");
        String accessToken = "";
        if (preferences == null || TextUtils.isEmpty(mailAddress)) {
            return accessToken;
        }
        String token = preferences.getString(mailAddress.toLowerCase(Locale.ROOT), "");
        if (TextUtils.isEmpty(token)) {
            return accessToken;
        }
        String jsonLive = PasswordUtil.pswd2PlainText(token, HwUtils.getAppContext());
        LiveSession petalLiveSession = getLiveSession(jsonLive);
        if (petalLiveSession == null) {
            return accessToken;
        }
        if (petalLiveSession.getAccessToken() != null) {
            accessToken = petalLiveSession.getAccessToken();
        }
        return accessToken;
    }

    /**
     * Returns null for JSON that cannot be parsed, and the callers treat that null as having no
     * usable session.
     */
    private LiveSession getLiveSession(String jsonLive) {
        LiveSession petalLiveSession = null;
        try {
            petalLiveSession = LiveSession.jsonDeserialize(jsonLive);
        } catch (JSONException e) {
            LogUtils.error(TAG, "isSessionExpired JSONException");
        }
        return petalLiveSession;
    }

    /**
     * Writes an empty string instead of removing the key. The readers treat an empty value the
     * same as a missing one.
     */
    private void clearAccessToken(String mailAddress) {
        LogUtils.info(TAG, "clearAccessToken");
        if (preferences == null || TextUtils.isEmpty(mailAddress)) {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(mailAddress.toLowerCase(Locale.ROOT), "");
        editor.commit();
    }

    /**
     * Gets a single true or false from initPetalMailApi, either right away or from the init
     * callback.
     */
    public interface OnPetalMailListener {
        void onResult(boolean result);
    }

    /**
     * Hands the account being set up to AccountSettingsUtils.commitSettings using the application
     * context; a null setupData does nothing.
     */
    public void commitSettings(SetupDataFragment setupData) {
        if (setupData == null) {
            return;
        }
        AccountSettingsUtils.commitSettings(HwUtils.getAppContext(), setupData.getAccount());
    }

    /**
     * Holder class that creates the instance the first time getInstance touches it, not when
     * PetalMailHelper itself loads.
     */
    private static class SingletonHolder {
        private static final PetalMailHelper INSTANCE = new PetalMailHelper();
    }
}
