/*
 * Signs a user in to Office 365 through ADAL and then sets up an Exchange ActiveSync mail account
 * for them. doAuthentication posts a message to a main-thread handler, which starts an interactive
 * acquireToken; the result comes back through onAuthenticationFinished into the callback from
 * getAuthInteractiveCallback. On success the callback reads the email address from the ID token,
 * saves the broker account and ADAL user id in AccountPreferences, then hands doLogin to a
 * single-thread executor. doLogin rejects duplicates, builds an OAuth-flagged account and checks
 * its settings. The mIntSignInInvoked flag keeps a new interactive request from starting while one
 * is in progress; onDestroy detaches the view and stops the executor.
 */
package com.android.email.oauth20.microsoft.office365;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.android.baseutils.LogUtils;
import com.android.email.EmailApplication;
import com.android.email.oauth20.LoginBasePresenter;
import com.android.email.oauth20.OAuth2Contract;
import com.android.emailcommon.provider.HostAuth;
import com.android.mail.preferences.AccountPreferences;
import com.android.mail.utils.Utils;
import com.huawei.email.utils.SignatureHelper;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.emailmdm.MdmUtils;
import com.microsoft.aad.adal.ADALError;
import com.microsoft.aad.adal.AuthenticationCallback;
import com.microsoft.aad.adal.AuthenticationContext;
import com.microsoft.aad.adal.AuthenticationException;
import com.microsoft.aad.adal.AuthenticationResult;
import com.microsoft.aad.adal.PromptBehavior;

import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MSA (Microsoft account) Oauth2.0 Authentication
 *
 */
@SuppressWarnings("squid:S1939")
public class MsaO365Presenter extends LoginBasePresenter {

    private static final String TAG = "MsaO365Presenter";

    /**
     * Sent with every interactive request; O365TokenManager asks for tokens silently under the
     * same client id string.
     */
    private static final String MSA_ADAL_CLIENT_ID = "email-o365-client";

    private static final int ACQUIRE_TOKEN = 1;

    private String mEmailAddress;
    private AuthenticationContext mAuthContext;
    /**
     * Set true when the handler starts an interactive request and reset by the callbacks and
     * onDestroy; while it is true, further ACQUIRE_TOKEN messages fail compareAndSet and are
     * dropped.
     */
    private AtomicBoolean mIntSignInInvoked = new AtomicBoolean();
    private ExecutorService mExecutor;

    /**
     * Bound to the main looper, so acquireToken, which needs the login Activity, always starts on
     * the UI thread whichever thread posted the message.
     */
    private Handler mAcquireTokenHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what != ACQUIRE_TOKEN) {
                return;
            }

            if (mIntSignInInvoked.compareAndSet(false, true)) {
                if (!isViewAttached()) {
                    return;
                }
                String msaResourceId = MsaO365Config.getMsaO365ResourceId(HwUtils.getAppContext());
                // A message with no obj (the retry from onError) starts sign-in without a login
                // hint; otherwise the address the user typed is passed as the login hint.
                if (msg.obj == null) {
                    mAuthContext.acquireToken((Activity) mOAuth2LoginViewRef.get(),
                            msaResourceId,
                            MSA_ADAL_CLIENT_ID,
                            mAuthContext.getRedirectUriForBroker(),
                            PromptBehavior.Always,
                            getAuthInteractiveCallback());
                } else {
                    mAuthContext.acquireToken((Activity) mOAuth2LoginViewRef.get(),
                            msaResourceId,
                            MSA_ADAL_CLIENT_ID,
                            mAuthContext.getRedirectUriForBroker(),
                            (String) msg.obj,
                            PromptBehavior.Always,
                            null, getAuthInteractiveCallback());
                }
            }
        }
    };

    public MsaO365Presenter(@NonNull Context context, @NonNull OAuth2Contract.View view) {
        super(context, view);
        mAuthContext = new AuthenticationContext(context.getApplicationContext(),
                MsaO365Config.getMsaO365Authority(context), false);
        // Enables the broker and derives the shared ADAL secret key, the same static setup
        // O365TokenManager runs when it builds its instance.
        O365TokenManager.setUpADALForCallingBroker();
        // Runs doLogin off the callback thread; onDestroy shuts it down.
        mExecutor = Executors.newSingleThreadExecutor();
        O365TokenManager.initLogger();
    }

    @Override
    public void doAuthentication(String emailAddress) {
        // The address travels in msg.obj, so the handler chooses the acquireToken call that takes
        // a login hint.
        Message msg = Message.obtain();
        msg.what = ACQUIRE_TOKEN;
        msg.obj = emailAddress;
        mAcquireTokenHandler.sendMessage(msg);
    }

    @Override
    public void onAuthenticationFinished(int requestCode, int resultCode, Intent data) {
        // ADAL needs the login Activity's result to complete the pending acquireToken and call the
        // interactive callback.
        mAuthContext.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns the signed-in address from an ID token, or null if the token has no payload, the
     * payload is not JSON, or neither claim is present.
     */
    private String extractEmailAddress(String tokenIdStr) {
        String jwtBody = extractJWTBody(tokenIdStr);
        if (TextUtils.isEmpty(jwtBody)) {
            LogUtils.warn(TAG, "Failed to extract email address from JWTBody");
            return null;
        }
        // JWT segments use the URL-safe Base64 alphabet, so URL_SAFE decoding is required.
        byte[] data = Base64.decode(jwtBody, Base64.URL_SAFE);

        String text = "";
        try {
            text = new String(data, "UTF-8");
            JSONObject jsonObject = new JSONObject(text);
            // optString with a null fallback returns null when unique_name is missing; the lookup
            // then falls back to unp, and getString throws JSONException if that claim is missing
            // too, which ends in the null return below.
            String emailAddressStr = jsonObject.optString("unique_name", null);
            if (emailAddressStr == null) {
                emailAddressStr = jsonObject.getString("unp");
            }
            return emailAddressStr;
        } catch (UnsupportedEncodingException e) {
            LogUtils.error(TAG,
                    "extractEmailAddress: Failed to extract email address Unsupported Encoding");
        } catch (JSONException exception) {
            LogUtils.error(TAG,
                    "extractEmailAddress: Failed to extract email address JWTBody format error");
        }
        return null;
    }

    /**
     * Returns the middle (payload) segment of a three-part token, or null.
     */
    private String extractJWTBody(String token) {
        if (TextUtils.isEmpty(token)) {
            return null;
        }

        // jwt contains 3 parts and separated by .
        int firstDot = token.indexOf('.');
        int secondDot = token.indexOf('.', firstDot + 1);

        // exactly two separators and a non-empty first part are required
        if (token.indexOf('.', secondDot + 1) == -1 && firstDot > 0 && secondDot > 0) {
            return token.substring(firstDot + 1, secondDot);
        }

        return null;
    }

    private AuthenticationCallback<AuthenticationResult> getAuthInteractiveCallback() {
        return new AuthenticationCallback<AuthenticationResult>(){
            @Override
            public void onSuccess(AuthenticationResult authenticationResult) {
                // A null result, empty access token or non-Succeeded status is handled as a
                // failure: the flag is cleared so the user can try again, and message 3 is shown.
                if (authenticationResult == null ||
                        TextUtils.isEmpty(authenticationResult.getAccessToken()) ||
                        authenticationResult.getStatus() !=
                                AuthenticationResult.AuthenticationStatus.Succeeded) {
                    LogUtils.error(TAG, "Authentication Result is invalid");
                    mIntSignInInvoked.set(false);
                    if (isViewAttached()) {
                        mOAuth2LoginViewRef.get().displayAuthLoginMsg(3);
                    }
                    return;
                }
                LogUtils.debug(TAG, "Successfully authenticated");

                // The address comes from the ID token rather than from the typed address, so the
                // account is created for the identity that actually signed in.
                mEmailAddress = extractEmailAddress(authenticationResult.getIdToken());
                if (TextUtils.isEmpty(mEmailAddress)) {
                    LogUtils.warn(TAG, "getAuthInteractiveCallback: email address is null");
                    mIntSignInInvoked.set(false);
                    if (isViewAttached()) {
                        mOAuth2LoginViewRef.get().displayAuthLoginMsg(3);
                    }
                    return;
                }
                // Locale.ENGLISH keeps case mapping independent of the device locale, so the
                // preference key and the later lookups use the same string.
                mEmailAddress = mEmailAddress.toLowerCase(Locale.ENGLISH);
                LogUtils.debug(TAG, "mEmailAddress is " + HwUtils.convertAddress(mEmailAddress));

                AccountPreferences preferences = AccountPreferences.get(
                        EmailApplication.getActiveInstance(), mEmailAddress);
                AccountManager accountManager= AccountManager.get(HwUtils.getAppContext());
                // Broker-held work accounts; Utils.findAccount is given this list and the address,
                // and its result is saved as the broker account type.
                Account[] accounts = accountManager.getAccountsByType("com.microsoft.workaccount");
                Account brokerAccount = Utils.findAccount(mEmailAddress, accounts);
                preferences.setBrokerAccountType(brokerAccount);

                // O365TokenManager.getAccessToken reads this user id later for silent token
                // refresh and refuses to run without it.
                preferences.setO365AccountUserId(authenticationResult.getUserInfo().getUserId());

                // submit on a shut-down executor throws RejectedExecutionException, so doLogin is
                // skipped once onDestroy has run.
                if (!mExecutor.isShutdown()) {
                    mExecutor.submit(() -> { doLogin(); });
                }
                mIntSignInInvoked.set(false);
            }

            @Override
            public void onError(Exception exc) {
                LogUtils.error(TAG, "Authentication failed: " + exc);
                // Exceptions that are not AuthenticationException are only logged; no message is
                // shown.
                if (exc instanceof AuthenticationException) {
                    ADALError code = ((AuthenticationException) exc).getCode();
                    // When no token is available, an empty ACQUIRE_TOKEN message is posted; the
                    // handler then starts a new interactive request without a login hint.
                    if (code == ADALError.AUTH_FAILED_NO_TOKEN) {
                        // no token available, request the interactive acquisition again
                        mAcquireTokenHandler.sendEmptyMessage(ACQUIRE_TOKEN);
                    } else {
                        LogUtils.warn(TAG, "Authentication failed : %s ", code.getDescription());
                        if (isViewAttached()) {
                            mOAuth2LoginViewRef.get().displayAuthLoginMsg(3);
                        }
                    }
                }
                mIntSignInInvoked.set(false);
            }
        };
    }

    private void doLogin() {
        // Runs on the executor thread; the literal "null" is rejected as well as an empty address.
        if (TextUtils.isEmpty(mEmailAddress) || mEmailAddress.trim().equalsIgnoreCase("null")) {
            LogUtils.warn(TAG, "doLogin->userInfo emailAddress is null, return");
            if (isViewAttached()) {
                mOAuth2LoginViewRef.get().displayAuthLoginMsg(3);
            }
            return;
        }
        // A duplicate account shows message 5 and stops before any account is built.
        if (isShowDuplicate(mEmailAddress)) {
            LogUtils.info(TAG, "log in duplicate account.");
            if (isViewAttached()) {
                mOAuth2LoginViewRef.get().displayAuthLoginMsg(5);
            }
            return;
        }
        mAccount = createEasAccount(mEmailAddress, "");
        // mAccount is kept so showConversationList can open it after the settings check.
        doCheckSettings(mAccount, true);
    }

    private com.android.emailcommon.provider.Account createEasAccount(String msaAccount, String displayName) {
        com.android.emailcommon.provider.Account account = new com.android.emailcommon.provider.Account();
        account.setEmailAddress(msaAccount);
        if (TextUtils.isEmpty(displayName)) {
            // Without a display name, the address (cut by getStringInMaxLenth) becomes both the
            // display name and the sender name.
            account.setDisplayName(MdmUtils.getStringInMaxLenth(msaAccount));
            account.setSenderName(MdmUtils.getStringInMaxLenth(msaAccount));
        } else {
            account.setDisplayName(MdmUtils.getStringInMaxLenth(displayName));
            account.setSenderName(MdmUtils.getStringInMaxLenth(displayName));
        }
        LogUtils.info(TAG, "use ssl.");
        HostAuth inEasServer = new HostAuth();
        LogUtils.info(TAG, "eas createEasAccount login: "
                + HwUtils.convertAddress(msaAccount));
        // The password is empty; the FLAG_OAUTH flag set below makes the login use the access
        // token.
        inEasServer.setLogin(msaAccount, "");
        // flag 1: SSL connection
        inEasServer.setConnection(
                "eas", "outlook.office365.com", 443, 1);
        // signs in with the OAuth access token (a bearer token) instead of a password
        inEasServer.mFlags |= HostAuth.FLAG_OAUTH;

        account.mHostAuthRecv = inEasServer;
        setEasSyncInterval(account);
        SignatureHelper.makeDefaultSignature(account, mContext);
        // The lookback values are passed as fixed codes.
        account.setSyncLookback(3);
        account.setCalendarLookback(1);
        return account;
    }

    @Override
    public void showConversationList() {
        showConversationList(mAccount);
    }

    @Override
    public void onDestroy() {
        // Dropping the view reference makes isViewAttached false, so late callbacks show no
        // messages.
        if (mOAuth2LoginViewRef != null) {
            mOAuth2LoginViewRef.clear();
            mOAuth2LoginViewRef = null;
        }
        shutDownExecutor();
        mIntSignInInvoked.set(false);
    }

    private void shutDownExecutor() {
        // shutdownNow also interrupts a doLogin that is still running.
        mExecutor.shutdownNow();
    }

}
