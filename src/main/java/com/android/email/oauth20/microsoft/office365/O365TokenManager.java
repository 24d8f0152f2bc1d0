/*
 * Fetches Office 365 access tokens for mail sync without prompting and removes them when an
 * account is dropped. One instance is shared; getInstance creates it lazily under LOCK.
 * getAccessToken starts ADAL's silent acquisition with the user id saved at sign-in, then blocks
 * on a CountDownLatch until the silent callback stores either the token or an exception.
 * mTokenLock serializes getAccessToken and removeToken, so the latch, token and exception fields
 * serve one request at a time. The static setup enables the ADAL broker and derives the key ADAL
 * uses to encrypt its cache.
 */
package com.android.email.oauth20.microsoft.office365;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import com.android.baseutils.LogUtils;
import com.android.email.EmailApplication;
import com.android.emailcommon.mail.AuthenticationFailedException;
import com.android.emailcommon.mail.MessagingException;
import com.android.mail.preferences.AccountPreferences;
import com.android.mail.preferences.MailPrefs;
import com.huawei.emailcommon.utility.HwUtils;
import com.microsoft.aad.adal.ADALError;
import com.microsoft.aad.adal.AuthenticationCallback;
import com.microsoft.aad.adal.AuthenticationContext;
import com.microsoft.aad.adal.AuthenticationException;
import com.microsoft.aad.adal.AuthenticationResult;
import com.microsoft.aad.adal.AuthenticationSettings;
import com.microsoft.aad.adal.DefaultTokenCacheStore;
import com.microsoft.aad.adal.ITokenCacheStore;
import com.microsoft.aad.adal.Logger;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import ohos.abilityshell.HarmonyApplication;

/**
 * Acquires and removes O365 access tokens through ADAL.
 *
 */
@SuppressWarnings("squid:S1939")
public class O365TokenManager {

    private static final String TAG = "O365TokenManager";
    private static final String CLIENT_ID = "email-o365-client";
    /**
     * Held for the whole of each getAccessToken and removeToken call.
     */
    private final Object mTokenLock = new Object();
    private AuthenticationContext mAuthContext;
    /**
     * Written on the callback thread and read by the thread waiting on the latch.
     */
    private volatile String mAccessToken;
    /**
     * Set by every callback path before countDown; null after a success.
     */
    private MessagingException mAuthException;
    /**
     * A new latch of count 1 is made for each request and released once by the callback.
     */
    private CountDownLatch mCountDownLatch;
    private static final Object LOCK = new Object();
    private static volatile O365TokenManager sInstance;
    /**
     * Gets the shared instance of O365TokenManager
     *
     *
     * @param context The application context
     * @return An instance of the O365TokenManager
     */
    @AnyThread
    public static O365TokenManager getInstance(@NonNull Context context) {
        // Checking and creating under LOCK means concurrent first calls build only one instance.
        synchronized (LOCK) {
            if (sInstance == null) {
                initLogger();
                sInstance = new O365TokenManager(context.getApplicationContext());
            }

            return sInstance;
        }
    }

    private O365TokenManager(Context context) {
        setUpADALForCallingBroker();

        mAuthContext = new AuthenticationContext(context,
                MsaO365Config.getMsaO365Authority(context), false);
    }

    public static void initLogger() {
        Logger logger = Logger.getInstance();
        // Routes ADAL log lines to LogUtils. Error and Warn lines get the error code appended;
        // Info goes to info; every other level goes to debug.
        logger.setExternalLogger((tag, message, additionalMessage, level, errorCode) -> {
            StringBuilder messageStr = new StringBuilder();
            messageStr.append(message);
            messageStr.append(" ");
            messageStr.append(additionalMessage);
            switch (level) {
                case Error:
                    LogUtils.error(TAG, messageStr.append(" error code: ").append(errorCode).toString());
                    break;
                case Warn:
                    LogUtils.warn(TAG, messageStr.append(" error code: ").append(errorCode).toString());
                    break;
                case Info:
                    LogUtils.info(TAG, messageStr.toString());
                    break;
                default:
                    LogUtils.debug(TAG, messageStr.toString());
                    break;
            }
        });
        // Debug level lets ADAL's debug messages reach the external logger.
        logger.setLogLevel(Logger.LogLevel.Debug);
    }

    public static void setUpADALForCallingBroker() {

        AuthenticationSettings.INSTANCE.setUseBroker(true);

        // Derives the ADAL secret key once, if none is set yet
        try {
            // The key is derived only while ADAL has none, so repeated calls from the presenter
            // and from getInstance do not replace it.
            if (AuthenticationSettings.INSTANCE.getSecretKeyData() == null) {
                // The package name serves as the password and, as UTF-8 bytes, as the salt.
                String secretKey = HwUtils.getAppContext().getPackageName();

                SecretKeyFactory keyFactory =
                        SecretKeyFactory.getInstance("PBCQohuQJA076Ddo992UnhNDE-GGL-SY");
                int iterationCount;
                MailPrefs prefs = MailPrefs.get(HwUtils.getAppContext());
                // The iteration count is reset to 10000 only while ADAL's cache file has no
                // entries. Existing entries keep being read with the key derived from the stored
                // count.
                if (HwUtils.getAppContext().getSharedPreferences("com.microsoft.aad.adal.cache",
                        Context.MODE_PRIVATE).getAll().size() == 0) {
                    prefs.setAuthKeyIterationCount(10000);
                }

                iterationCount = prefs.getAuthKeyIterationCount();

                // Asks for a 256-bit key, which is then wrapped as an AES key.
                KeySpec keySpec = new PBEKeySpec(
                        secretKey.toCharArray(),
                        secretKey.getBytes("UTF-8"),
                        iterationCount,
                        256);
                SecretKey secretkey = keyFactory.generateSecret(keySpec);
                SecretKey secretSpec = new SecretKeySpec(secretkey.getEncoded(), "AES");
                //sets the ADAL secret key for data encryption
                AuthenticationSettings.INSTANCE.setSecretKey(secretSpec.getEncoded());
            }
        } catch (NoSuchAlgorithmException | InvalidKeySpecException |
                UnsupportedEncodingException e) {
            LogUtils.warn(TAG, "Fail to generate secret key:" + e.getMessage());
        }
    }

    public String getAccessToken(String emailAddress) throws MessagingException {
        synchronized (mTokenLock) {
            // A fresh latch per call, made while holding mTokenLock, so a callback always releases
            // the request that is currently waiting.
            mCountDownLatch = new CountDownLatch(1);

            AccountPreferences prefs = AccountPreferences.get(
                    EmailApplication.getActiveInstance(), emailAddress);
            String userId = prefs.getO365AccountUserId();
            // The user id is saved by MsaO365Presenter after interactive sign-in; without it
            // silent acquisition cannot pick an account, so the call fails with code 1001.
            if (TextUtils.isEmpty(userId)) {
                throw new AuthenticationFailedException(1001, "user id is null");
            }
            mAuthContext.acquireTokenSilentAsync(MsaO365Config.getMsaO365ResourceId(
                    HwUtils.getAppContext()), CLIENT_ID, userId, getAuthSilentCallback());
            try {
                // Waits without a timeout until one of the silent callback paths calls countDown.
                mCountDownLatch.await();
                if (mAuthException != null) {
                    throw mAuthException;
                }
                return mAccessToken;
            } catch (InterruptedException e) {
                LogUtils.warn(TAG, "Interrupted while waiting for auth intent");
                // An interrupted wait is reported as code 1002.
                throw new MessagingException(1002, e.getMessage());
            }
        }
    }

    private AuthenticationCallback<AuthenticationResult> getAuthSilentCallback() {
        return new AuthenticationCallback<AuthenticationResult>() {
            @Override
            public void onSuccess(AuthenticationResult authenticationResult) {
                if (authenticationResult == null ||
                        TextUtils.isEmpty(authenticationResult.getAccessToken()) ||
                        authenticationResult.getStatus() !=
                                AuthenticationResult.AuthenticationStatus.Succeeded) {
                    LogUtils.warn(TAG, "Silent acquire token Authentication Result is invalid, retrying"
                            + " with interactive");
                    // The failure is reported to the caller as an AuthenticationFailedException
                    // with code 1001; no interactive request starts here.
                    mAuthException = new AuthenticationFailedException(1001,
                            "Silent acquire token Authentication Result is invalid");
                    mCountDownLatch.countDown();
                    return;
                }
                LogUtils.debug(TAG, "Successfully authenticated");
                mAccessToken = authenticationResult.getAccessToken();
                mAuthException = null;
                mCountDownLatch.countDown();
            }

            @Override
            public void onError(Exception exc) {
                LogUtils.warn(TAG, "getAuthSilentCallback -> onError " + exc.toString());
                if (exc instanceof AuthenticationException) {
                    ADALError code = ((AuthenticationException) exc).getCode();
                    // A refresh that needs a prompt becomes AuthenticationFailedException; other
                    // ADAL errors and non-ADAL errors become MessagingException. All use code
                    // 1001, so callers can only tell them apart by type.
                    if (code == ADALError.AUTH_REFRESH_FAILED_PROMPT_NOT_ALLOWED) {
                        mAuthException = new AuthenticationFailedException(1001, code.getDescription());
                    } else {
                        mAuthException = new MessagingException(1001, code.getDescription());
                    }
                } else {
                    mAuthException = new MessagingException(1001, "Authentication failed: unknown error");
                }
                mCountDownLatch.countDown();
            }
        };
    }

    /**
     * Removes the saved tokens of the account from the broker and the ADAL token cache
     */
    public void removeToken(String emailAddress) {
        synchronized (mTokenLock) {
            // clear broker data, if O365 account exists in system
            clearBrokerData(emailAddress);

            AccountPreferences prefs = AccountPreferences.get(
                    HwUtils.getAppContext(), emailAddress);
            String userId = prefs.getO365AccountUserId();
            if (TextUtils.isEmpty(userId)) {
                LogUtils.warn(TAG, "removeToken -> user id is null, should not happen");
                return;
            }
            LogUtils.info(TAG, "removeToken -> clear token cache");
            ITokenCacheStore cache = mAuthContext.getCache();
            SharedPreferences sp = ((HarmonyApplication)
                    EmailApplication.getActiveInstance()).getSharedPreferences("com.microsoft.aad.adal.cache",
                    Context.MODE_PRIVATE);
            // Only the DefaultTokenCacheStore type offers per-user clearing; other cache types
            // skip this step.
            if (cache instanceof DefaultTokenCacheStore) {
                DefaultTokenCacheStore store = (DefaultTokenCacheStore) cache;
                store.clearTokensForUser(userId);
            }
            for (Map.Entry<String, ?> entry : sp.getAll().entrySet()) {
                String key = entry.getKey();
                if (key.contains(emailAddress.toLowerCase(Locale.ENGLISH))) {
                    sp.edit().remove(key).apply();
                }
            }
        }
    }

    private void clearBrokerData(String emailAddress) {
        AccountManager accountManager = AccountManager.get(HwUtils.getAppContext());
        Account[] accounts = accountManager.getAccountsByType(
                "com.microsoft.workaccount");
        if (accounts.length == 0) {
            return;
        }
        for (Account systemAccount : accounts) {
            // Broker account names are compared ignoring case, because the stored address is
            // lowercase.
            if (systemAccount.name.equalsIgnoreCase(emailAddress)) {
                LogUtils.info(TAG, "clearBrokerData -> clear broker data of account. "
                        + "Account : " + HwUtils.convertAddress(systemAccount.name));
                Bundle optionsBundle = new Bundle();
                // This option asks the broker to remove the account's tokens. With no callback and
                // notifyAuthFailure false, nothing is returned and no notification is shown.
                optionsBundle.putString("account.remove.tokens", "account.remove.tokens.value");
                accountManager.getAuthToken(systemAccount, "adal.authtoken.type", optionsBundle,
                        false, null,
                        new Handler(HwUtils.getAppContext().getMainLooper()));
            }
        }
    }
}
