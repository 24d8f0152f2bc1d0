/*
 * Keeps one AppAuth AuthState per Gmail account, caching it in a concurrent map and persisting it
 * as PasswordUtil-encrypted JSON in the private "AuthState" SharedPreferences. A null account name
 * maps to the key "state", which holds a sign-in whose account is not yet known;
 * updateAuthStateWithAccount later moves that entry under the account's keys. getCurrent loads an
 * account from prefs on first use, and token and authorization updates go through replace, which
 * writes prefs first and then the map. getAccessToken refreshes an expired token by waiting on a
 * latch handed to GmailRefreshPresenter, and turns a recorded authorization error into a
 * MessagingException.
 */
package com.android.email.oauth20.gmail;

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
import com.huawei.emailcommon.encrypt.PasswordUtil;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.ReentrantLock;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.TokenResponse;

import org.json.JSONException;

public class AuthStateManager {

    private final static String TAG = "appauth->AuthStateManager";

    /**
     * Guards the lazy creation of the singleton in getInstance.
     */
    private static final Object LOCK = new Object();

    private static AuthStateManager mInstance;

    private final SharedPreferences mPrefs;

    /**
     * Serializes reads and writes of the prefs file; the map needs no lock of its own.
     */
    private final ReentrantLock mPrefsLock;

    private final ConcurrentHashMap<String, AuthState> mCurrentAuthStateMap;

    @AnyThread
    public static AuthStateManager getInstance(@NonNull Context context) {
        synchronized (LOCK) {
            if (mInstance == null) {
                // The application context is kept so the singleton does not hold an activity.
                mInstance = new AuthStateManager(context.getApplicationContext());
            }
            return mInstance;
        }
    }

    private AuthStateManager(Context context) {
        mPrefs = context.getSharedPreferences("AuthState", Context.MODE_PRIVATE);
        mPrefsLock = new ReentrantLock();
        mCurrentAuthStateMap = new ConcurrentHashMap<>();
    };

    /**
     * Moves the pending "state" entry, both cached and stored, under the account's keys. When
     * neither exists, the account's own entries are left as they were. The stored string is moved
     * still encrypted.
     */
    public void updateAuthStateWithAccount(String accountName) {
        if (TextUtils.isEmpty(accountName)) {
            LogUtils.warn(TAG, "appauth->updateAuthStateWithAccount: accountName is null, return.");
            return;
        }

        mPrefsLock.lock();
        try {
            // Removing the pending entry means a later getCurrent() re-reads prefs, where "state"
            // is also removed, so it starts from an empty AuthState.
            AuthState state = mCurrentAuthStateMap.remove("state");
            if (state != null) {
                mCurrentAuthStateMap.put(processMapKey(accountName), state);
            }

            String jsonState = mPrefs.getString("state", null);
            SharedPreferences.Editor editor = mPrefs.edit();
            if (jsonState != null) {
                editor.putString(processRefKey(accountName), jsonState);
                editor.remove("state");
            }
            if (!editor.commit()) {
                LogUtils.warn(TAG, "Failed to write state to shared prefs");
            }
        } finally {
            mPrefsLock.unlock();
        }
    }

    @AnyThread
    @NonNull
    public AuthState getCurrent() {
        return getCurrent(null);
    }

    /**
     * The first call for a key reads prefs and caches the result; a key never stored yields a new
     * empty AuthState, which is cached too.
     */
    public AuthState getCurrent(String accountName) {
        String keyName = processMapKey(accountName);
        if (!mCurrentAuthStateMap.containsKey(keyName)) {
            LogUtils.debug(TAG, "appauth->readState start");
            AuthState state = readState(accountName);
            mCurrentAuthStateMap.put(keyName, state);
            return state;
        } else {
            LogUtils.debug(TAG, "appauth->donnot readState");
            return mCurrentAuthStateMap.get(keyName);
        }
    }

    @AnyThread
    @NonNull
    public AuthState replace(@NonNull AuthState state) {
        return replace(state, null);
    }

    /**
     * Prefs are written before the map, so the cache never holds a state that failed to serialize.
     */
    private AuthState replace(@NonNull AuthState state, String accountName) {
        writeState(state, accountName);
        mCurrentAuthStateMap.put(processMapKey(accountName), state);
        return state;
    }

    @AnyThread
    @NonNull
    public AuthState updateAfterAuthorization(
            @Nullable AuthorizationResponse response,
            @Nullable AuthorizationException ex
    ) {
        // An authorization response always updates the pending entry under the null key.
        AuthState current = getCurrent();
        current.update(response, ex);
        return replace(current);
    }

    @AnyThread
    @NonNull
    public AuthState updateAfterTokenResponse(
            @Nullable TokenResponse response,
            @Nullable AuthorizationException ex
    ) {
        return updateAfterTokenResponse(response, ex, null);
    }

    @AnyThread
    @NonNull
    public AuthState updateAfterTokenResponse(
            @Nullable TokenResponse response,
            @Nullable AuthorizationException ex,
            String accountName
    ) {
        AuthState current = getCurrent(accountName);
        if (ex != null) {
            // Errors are normalized before AuthState records them.
            ex = updateAuthorizationException(ex);
        }
        current.update(response, ex);
        return replace(current, accountName);
    }

    @Nullable
    private AuthorizationException updateAuthorizationException(@Nullable AuthorizationException ex) {
        // A general error is relabeled as a token error, keeping code, error and description but
        // dropping the error URI and root cause.
        if (ex != null && ex.type == AuthorizationException.TYPE_GENERAL_ERROR) {
            return new AuthorizationException(
                    AuthorizationException.TYPE_OAUTH_TOKEN_ERROR,
                    ex.code,
                    ex.error,
                    ex.errorDescription,
                    null,
                    null);
        }
        return ex;
    }

    @AnyThread
    @NonNull
    private AuthState readState(String accountName) {
        mPrefsLock.lock();
        try {
            String key = processRefKey(accountName);
            String currentState = mPrefs.getString(key, null);
            // A missing key gives a fresh AuthState without writing anything.
            if (currentState == null) {
                return new AuthState();
            }

            try {
                long startTime = System.currentTimeMillis();
                LogUtils.debug(TAG, "readState->decrypt start: " + startTime);
                // The stored value is encrypted, so it is decrypted before JSON parsing.
                final String decryptedJson = PasswordUtil.pswd2PlainText(currentState,
                        EmailApplication.getActiveInstance());
                long takeTime = System.currentTimeMillis() - startTime;
                LogUtils.debug(TAG, "readState->decrypt end: " + takeTime);

                return AuthState.jsonDeserialize(decryptedJson);
            } catch (JSONException ex) {
                // Corrupt JSON yields an empty state, but the stored string stays until the next
                // write for that key.
                LogUtils.warn(TAG, "Failed to deserialize stored auth state - discarding");
                return new AuthState();
            }
        } finally {
            mPrefsLock.unlock();
        }
    }

    @AnyThread
    private void writeState(@Nullable AuthState state, String accountName) {
        mPrefsLock.lock();
        try {
            SharedPreferences.Editor editor = mPrefs.edit();
            String key = processRefKey(accountName);
            // A null state deletes the key; revokeToken relies on this.
            if (state == null) {
                editor.remove(key);
            } else {
                String jsonState = state.jsonSerializeString();
                long startTime = System.currentTimeMillis();
                LogUtils.debug(TAG, "writeState->encrypt start: " + startTime);
                final String encryptedJson = PasswordUtil.plainText2FlagPswd(jsonState,
                        EmailApplication.getActiveInstance());
                long takeTime = System.currentTimeMillis() - startTime;
                LogUtils.debug(TAG, "writeState->encrypt end: " + takeTime);

                editor.putString(key, encryptedJson);
            }

            // commit writes synchronously and reports failure, which is only logged here.
            if (!editor.commit()) {
                LogUtils.warn(TAG, "Failed to write state to shared prefs");
            }
        } finally {
            mPrefsLock.unlock();
        }
    }

    public boolean isAccessTokenExpired(String accountName) {
        return getCurrent(accountName).getNeedsTokenRefresh();
    }

    public void revokeToken(String accountName) {
        // Prefs are cleared before the cache, so the next getCurrent finds nothing and starts from
        // an empty state.
        writeState(null, accountName);
        mCurrentAuthStateMap.remove(processMapKey(accountName));
    }

    @AnyThread
    public String getAccessToken(Context context, String accountName) throws MessagingException {
        // A missing context or name throws instead of returning null.
        if (context == null || TextUtils.isEmpty(accountName)) {
            LogUtils.warn(TAG, "appauth->getAccessToken: context or accountName is null!");
            throw new MessagingException("context or accountName is null!");
        }

        AuthState currState = getCurrent(accountName);
        boolean needTokenRefresh = currState.getNeedsTokenRefresh();
        LogUtils.info(TAG, "getAccessToken->needTokenRefresh: " + needTokenRefresh);

        if (needTokenRefresh) {
            refreshAccessToken(context, accountName);
            // The state is fetched again after the refresh so a replaced cache entry is seen.
            currState = getCurrent(accountName);
        }

        // A null token after any refresh is reported through the recorded error. If no error was
        // recorded, null is returned.
        if (currState.getAccessToken() == null) {
            processAuthException(currState, accountName);
        }

        return currState.getAccessToken();
    }

    private void processAuthException(AuthState currState,
                                      String accountName) throws MessagingException {
        AuthorizationException authEx = currState.getAuthorizationException();
        if (currState.getAuthorizationException() != null) {
            LogUtils.warn(TAG, "refresh token exceptionally.");
            // Re-applies the last token response without an error and persists it, so the stored
            // state stops carrying the error; authEx already holds it for the exception.
            currState.update(currState.getLastTokenResponse(), null);
            replace(currState, accountName);
            // invalid_grant becomes AuthenticationFailedException; any other error becomes a plain
            // MessagingException with the same code.
            if (OAuth2Utils.isInvalidGrant(authEx.error)) {
                throw new AuthenticationFailedException(
                        1001, authEx.toString());
            } else {
                throw new MessagingException(
                        1001, authEx.toString());
            }
        } else {
            LogUtils.warn(TAG, "It will not happen!");
        }
    }

    private void refreshAccessToken(Context context, String accountName)
            throws MessagingException {
        // A count of 1 blocks this thread until the presenter counts down once; there is no
        // timeout.
        CountDownLatch latch = new CountDownLatch(1);
        GmailRefreshPresenter presenter = new GmailRefreshPresenter(context);
        presenter.createAuthorizationService();
        presenter.refreshAccessToken(latch, accountName);
        try {
            latch.await();
        } catch (InterruptedException ex) {
            LogUtils.warn(TAG, "Interrupted while waiting for auth intent");
            throw new MessagingException(
                    1002,
                    ex.getMessage());
        } finally {
            // The service is disposed in finally, on success and on interruption alike.
            presenter.disposeAuthService();
        }
    }

    private String processMapKey(String accountName) {
        return accountName == null ? "state" : accountName.toLowerCase(Locale.ENGLISH);
    }

    private String processRefKey(String accountName) {
        // Prefixing "state" keeps account keys apart from the pending "state" key; null gives
        // "state" itself.
        return accountName == null ? "state" : "state" + accountName.toLowerCase(Locale.ENGLISH);
    }
}
