/*
 * Keeps Microsoft account sessions encrypted in private SharedPreferences, keyed by lower-cased
 * login name, and hands out access tokens, refreshing them over HTTP when needed. getAccessToken
 * reads the stored session and calls refreshAccessToken when the expiry is missing, unparsable or
 * past. It then returns the token or throws from processAuthException. A refresh that gets a token
 * response, successful or carrying an error, is written back so the next read sees it. One
 * instance is shared through a weak reference, and session reads and writes are serialized by
 * mPrefsLock.
 */
package com.android.email.oauth20.microsoft;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.baseutils.LogUtils;
import com.android.email.EmailApplication;
import com.android.email.oauth20.OAuth2Utils;
import com.android.emailcommon.mail.AuthenticationFailedException;
import com.android.emailcommon.mail.MessagingException;
import com.huawei.email.oauth.live.LiveAuthException;
import com.huawei.email.oauth.live.LiveResponse;
import com.huawei.email.oauth.live.RefreshAccessTokenRequest;
import com.huawei.email.oauth.live.TokenMessage;
import com.huawei.email.oauth.live.TokenResponse;
import com.huawei.emailcommon.encrypt.PasswordUtil;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;

/**
 * 发送Refresh Token 请求.
 */
public class LiveSessionManager {
    private static final String TAG = "LiveSessionManager";

    /**
     * Serializes writeSession and readSession, so that encrypting and committing one entry does
     * not interleave with another call on this instance.
     */
    private final ReentrantLock mPrefsLock;
    private final SharedPreferences mPrefs;
    private final Context mContext;
    private static final Object LOCK = new Object();
    /**
     * The weak reference lets the instance be collected when no caller holds it; getInstance then
     * builds a new one over the same preferences file.
     */
    private static final AtomicReference<WeakReference<LiveSessionManager>>
            INSTANCE_REF = new AtomicReference(new WeakReference(null));

    private LiveSessionManager(@NonNull Context context) {
        mContext = context;
        mPrefs = context.getSharedPreferences("com.microsoft.live.Session", Context.MODE_PRIVATE);
        mPrefsLock = new ReentrantLock();
    }

    @NonNull
    public static LiveSessionManager getInstance(@NonNull Context context) {
        synchronized (LOCK) {
            LiveSessionManager instance = INSTANCE_REF.get().get();
            if (instance == null) {
                // The application context is stored so the shared instance does not hold on to a
                // shorter-lived context such as an Activity.
                instance = new LiveSessionManager(context.getApplicationContext());
                INSTANCE_REF.set(new WeakReference(instance));
            }
            return instance;
        }
    }

    /**
     * 存储Session信息.
     *
     * @param session   token信息
     * @param loginName 登录名信息
     */
    @AnyThread
    public void writeSession(@Nullable LiveSession session, String loginName) {
        mPrefsLock.lock();

        try {
            SharedPreferences.Editor editor = mPrefs.edit();
            // Lower-casing with a fixed locale maps differently cased login names to one entry,
            // independent of the device locale.
            String key = loginName.toLowerCase(Locale.ENGLISH);
            // A null session deletes the entry, which is how removeSession clears an account.
            if (session == null) {
                editor.remove(key);
            } else {
                String sessionJson = session.jsonSerializeString();
                long startTime = System.currentTimeMillis();
                LogUtils.debug(TAG, "writeState->encrypt start: " + startTime);
                // The JSON is encrypted before it is stored; readSession reverses this with
                // pswd2PlainText.
                String encryption = PasswordUtil.plainText2FlagPswd(sessionJson, EmailApplication.getActiveInstance());
                long endTime = System.currentTimeMillis();
                LogUtils.debug(TAG, "writeState->encrypt end: " + (endTime - startTime));
                editor.putString(key, encryption);
            }
            // commit writes synchronously and returns whether the write succeeded, which the check
            // below uses.
            boolean success = editor.commit();
            // 存储不成功时打印告警
            if (!success) {
                LogUtils.warn(TAG, "Failed to write state to shared prefs");
            }
        } finally {
            mPrefsLock.unlock();
        }
    }

    /**
     * 获取Session信息.
     *
     * @param loginName 登录名信息
     * @return 当前Token信息
     */
    @NonNull
    @AnyThread
    public LiveSession readSession(String loginName) {
        mPrefsLock.lock();
        LiveSession session;
        try {
            String key = loginName.toLowerCase(Locale.ENGLISH);
            String currentState = mPrefs.getString(key, null);
            // No stored entry yields an empty session, whose empty expiry makes getAccessToken try
            // a refresh; that refresh stops at the empty refresh token.
            if (currentState == null) {
                return new LiveSession();
            }
            try {
                long startTime = System.currentTimeMillis();
                LogUtils.debug(TAG, "readState->decrypt start: " + startTime);
                currentState = PasswordUtil.pswd2PlainText(currentState, EmailApplication.getActiveInstance());
                long endTime = System.currentTimeMillis();
                LogUtils.debug(TAG, "readState->decrypt end: " + (endTime - startTime));
                session = LiveSession.jsonDeserialize(currentState);
            } catch (JSONException ex) {
                LogUtils.warn(TAG, "Failed to deserialize stored auth state - discarding");
                session = new LiveSession();
            }
        } finally {
            mPrefsLock.unlock();
        }
        return session;
    }

    /**
     * 查询accessToken.
     *
     * @param loginName 登录名信息
     * @return 当前accessToken信息
     */
    public String getAccessToken(Context context, String loginName) throws MessagingException {
        // A null context or empty login name throws before the preferences are touched.
        if (context == null || TextUtils.isEmpty(loginName)) {
            LogUtils.warn(TAG, "getAccessToken: context or emailAddress is null!");
            throw new MessagingException("context or emailAddress is null!");
        }
        LiveSession session = readSession(loginName);
        if (isNeedRefreshAccessToken(session)) {
            LogUtils.info(TAG, "getAccessToken: isNeedRefreshAccessToken true");
            String refreshToken = session.getRefreshToken();
            // Returns either the updated session or a fresh empty one when no token response
            // arrived.
            session = refreshAccessToken(session, loginName, refreshToken);
        }
        String accessToken = session.getAccessToken();
        // A token is returned only when no error is recorded. For example, a refresh whose
        // response carried an error keeps the old access token but sets the error, so this branch
        // throws.
        if (TextUtils.isEmpty(session.getErrorStr()) && !TextUtils.isEmpty(accessToken)) {
            return accessToken;
        } else {
            // processAuthException throws on both of its paths, so the null return below is not
            // reached.
            processAuthException(loginName);
            return null;
        }
    }

    private void processAuthException(String loginName) throws MessagingException {
        // The error is re-read from storage, not taken from the in-memory session; after a refresh
        // with no token response nothing was written, so the stored error is the earlier one,
        // possibly empty.
        LiveSession session = readSession(loginName);
        String error = session.getErrorStr();
        // Errors that OAuth2Utils classifies as invalid grant become
        // AuthenticationFailedException; all other errors become MessagingException, both with
        // code 1001.
        if (OAuth2Utils.isInvalidGrant(error)) {
            throw new AuthenticationFailedException(1001, error);
        } else {
            throw new MessagingException(1001, error);
        }
    }

    /**
     * 判断accessToken是否过期
     *
     * @param session token信息
     * @return 如果accessToken过期，返回true
     */
    private boolean isNeedRefreshAccessToken(LiveSession session) {
        String expiresInStr = session.getExpiresInStr();
        // A missing expiry forces a refresh.
        if (TextUtils.isEmpty(expiresInStr)) {
            return true;
        }
        // Locale.US gives the English day and month names that Date.toString() writes. For
        // parsing, Z also accepts zone names such as those Date.toString() writes.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy",
                Locale.US);
        Date date;
        try {
            date = simpleDateFormat.parse(expiresInStr);
        } catch (ParseException ex) {
            LogUtils.warn(TAG, "isNeedRefreshAccessToken ParseException: " + ex.toString());
            // An unparsable expiry also forces a refresh rather than trusting the token.
            return true;
        }
        // A refresh is needed once the current time passes the stored expiry; for example, an
        // expiry stored 3600 seconds after the last refresh triggers a new one an hour later.
        return new Date().after(date);
    }

    /**
     * 使用刷新令牌请求和发送Refresh Token
     *
     * @param session      token信息
     * @param loginName    账号信息
     * @param refreshToken refreshToken信息
     */
    private LiveSession refreshAccessToken(LiveSession session, String loginName, String refreshToken) {
        // An empty refresh token returns an empty session without writing anything, so
        // getAccessToken then throws using the stored error.
        if (TextUtils.isEmpty(refreshToken)) {
            LogUtils.warn(TAG, "retrieve refreshToken exceptionally.");
            return new LiveSession();
        }
        // The scopes are joined with spaces, giving "openID profile wl.imap wl.emails
        // wl.offline_access".
        String scope = TextUtils.join(" ", Arrays.asList(MsaConfig.SCOPES));
        DefaultHttpClient httpClient = new DefaultHttpClient();
        RefreshAccessTokenRequest request = new RefreshAccessTokenRequest(httpClient, "YOUR_CLIENT_ID", refreshToken, scope);
        LiveResponse liveResponse = null;
        try {
            liveResponse = request.execute();
        } catch (LiveAuthException e) {
            LogUtils.warn(TAG, "refreshAccessToken->LiveAuthException error:" + e.getMessage());
        } catch (IOException e) {
            LogUtils.warn(TAG, "refreshAccessToken->IOException error:" + e.getMessage());
        } finally {
            // The connection manager is shut down after success and after either caught exception,
            // releasing the client's connections.
            httpClient.getConnectionManager().shutdown();
        }
        // Any other outcome, either an exception or a response that is not a TokenResponse, yields
        // a fresh empty session and leaves storage unchanged.
        if (liveResponse instanceof TokenResponse) {
            TokenResponse remoteSession = (TokenResponse) liveResponse;
            TokenMessage tokenMsg = remoteSession.getTokenMessage();
            if (tokenMsg.hasAccessToken()) {
                String newRefreshToken = tokenMsg.getRefreshToken();
                String newAccesToken = tokenMsg.getAccessToken();
                int expires = tokenMsg.getExpiresIn(); // Lifetime in seconds
                Date expiresInDate;
                // The expiry is now plus expires_in seconds, so 3600 gives one hour ahead; without
                // expires_in, the expiry is set to now and the next getAccessToken refreshes
                // again.
                if (tokenMsg.hasExpiresIn()) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.add(Calendar.SECOND, expires);
                    expiresInDate = calendar.getTime();
                } else {
                    expiresInDate = new Date();
                }
                {
                    session.setAccessToken(newAccesToken);
                    session.setRefreshToken(newRefreshToken);
                    // Stored as Date.toString() text, which isNeedRefreshAccessToken parses with
                    // its matching pattern.
                    session.setExpiresInStr(expiresInDate.toString());
                    // The error fields are reset to empty strings so that getAccessToken's error
                    // check passes.
                    session.setErrorStr("");
                    session.setErrorDescription("");
                }
            } else {
                // On an error response, the old tokens and expiry stay and only the error fields
                // change.
                session.setErrorStr(tokenMsg.getError());
                session.setErrorDescription(tokenMsg.getDescription());
            }
            // Both the success and error cases are persisted before returning.
            writeSession(session, loginName);
            return session;
        } else {
            return new LiveSession();
        }
    }

    /**
     * Deletes the session entry and also the refresh_token key in the separate
     * "com.microsoft.live" preferences file.
     */
    public void removeSession(@NonNull String loginName) {
        writeSession(null, loginName);
        clearRefreshTokenFromPreferences();
    }

    /**
     * Returns commit's success flag, which removeSession does not check.
     */
    private boolean clearRefreshTokenFromPreferences() {
        SharedPreferences settings = mContext.getSharedPreferences("com.microsoft.live",
                Context.MODE_PRIVATE);
        String key = "refresh_token";
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(key);
        return editor.commit();
    }
}
