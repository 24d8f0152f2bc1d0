/*
 * Runs a Gmail OAuth 2.0 sign-in through the AppAuth library and turns the signed-in user into an
 * IMAP/SMTP email account. initOAuth queues initializeAppAuth on a single-thread executor, which
 * reuses a stored service configuration or fetches the discovery document, then sets the client ID
 * and posts INIT_AUTH_REQUEST_MSG to a main-thread handler. That handler builds the authorization
 * request, prepares a Custom Tab intent on the executor, and queues doAuth, which waits on a latch
 * for the intent and asks the view to launch it. result receives the browser reply, exchanges the
 * code for tokens and posts FETCH_USER_INFO_MSG; the user info fetched on the executor then drives
 * doLogin. Values crossing threads are held in AtomicReference fields and the latch.
 */
package com.android.email.oauth20.gmail;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.ColorRes;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.browser.customtabs.CustomTabsIntent;

import com.android.baseutils.LogUtils;
import com.android.email.oauth20.JsonParserUtils;
import com.android.email.oauth20.LoginBasePresenter;
import com.android.email.oauth20.OAuth2Contract;
import com.android.email.oauth20.OAuth2Utils;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.HostAuth;
import com.huawei.email.R;
import com.huawei.email.utils.SignatureHelper;
import com.huawei.emailcommon.utility.HwUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.AuthorizationServiceDiscovery;
import net.openid.appauth.ClientAuthentication;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;

import okio.Okio;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The presenter class for gmail login
 *
 */
public class GmailLoginPresenter extends LoginBasePresenter {
    private static final String TAG = "appauth->OAuth2LoginPresenter";

    /**
     * Message codes for mMainThreadHandler; the two values must differ so the switch can route
     * them.
     */
    private static final int INIT_AUTH_REQUEST_MSG = 20001;

    private static final int FETCH_USER_INFO_MSG = 20002;

    /**
     * Written by initializeClient on the executor thread and read by createAuthRequest on the main
     * thread, so an atomic reference keeps the value visible across threads.
     */
    private final AtomicReference<String> mClientId = new AtomicReference<>();

    /**
     * Built on the main thread, read by the warm-up task and by doAuth;
     * recreateAuthorizationService clears it to null.
     */
    private final AtomicReference<AuthorizationRequest> mAuthRequest = new AtomicReference<>();

    /**
     * Set by the warm-up task; doAuth reads it only after mAuthIntentLatch has been counted down.
     */
    private final AtomicReference<CustomTabsIntent> mAuthIntent = new AtomicReference<>();

    /**
     * Count of one, replaced by warmUpBrowser for each new request and counted down once the
     * Custom Tab intent is stored.
     */
    private CountDownLatch mAuthIntentLatch = new CountDownLatch(1);

    /**
     * Filled by the user-info task and read by doLogin on that same executor thread; set to null
     * when the token refresh or the endpoint URL fails.
     */
    private final AtomicReference<JSONObject> mUserInfoJson = new AtomicReference<>();

    /**
     * Bound to the main looper, so messages sent from the executor thread are handled on the main
     * thread.
     */
    private Handler mMainThreadHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case INIT_AUTH_REQUEST_MSG:
                    LogUtils.info(TAG, "handleMessage INIT_AUTH_REQUEST_MSG");
                    // Order matters: initializeAuthRequest queues the warm-up task and replaces
                    // the latch before startAuth queues doAuth, so the single executor thread
                    // prepares the intent before doAuth waits for it.
                    initializeAuthRequest();
                    startAuth();
                    break;
                case FETCH_USER_INFO_MSG:
                    LogUtils.info(TAG, "handleMessage FETCH_USER_INFO_MSG");
                    fetchUserInfo();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Replaced by each recreateAuthorizationService call and disposed by release.
     */
    private AuthorizationService mAuthService;

    private AuthStateManager mAuthStateManager;

    private Configuration mConfiguration;

    /**
     * One worker thread, so submitted tasks run one at a time in submission order; release shuts
     * it down and newInstanceExecutor can recreate it.
     */
    private ExecutorService mExecutor;

    /**
     * Set by doLogin only after the user info holds a non-empty email; until then it keeps its
     * default value.
     */
    private String mEmailAddress;

    public GmailLoginPresenter(@NonNull Context context, @NonNull OAuth2Contract.View loginView) {
        super(context, loginView);

        mAuthStateManager = AuthStateManager.getInstance(mContext);
        mConfiguration = Configuration.getInstance(mContext);

        mExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * inits AppAuth library.
     */
    @WorkerThread
    private void initializeAppAuth() {
        LogUtils.info(TAG, "Initializing AppAuth");
        // Disposes any previous service and clears the stored request and intent, so nothing
        // prepared for an older service is reused.
        recreateAuthorizationService();

        // A configuration already in the auth state skips the network discovery step entirely.
        if (null != mAuthStateManager.getCurrent().getAuthorizationServiceConfiguration()) {
            LogUtils.info(TAG, "auth config already established");
            // calls initialize client directly , cause new serviceConfig has created before
            initializeClient();
            return;
        }

        LogUtils.info(TAG, "Retrieving OpenID discovery doc");
        // Asynchronous fetch; the result, success or failure, arrives in
        // handleConfigurationRetrievalResult.
        AuthorizationServiceConfiguration.fetchFromUrl(
            mConfiguration.getDiscoveryUri(), this::handleConfigurationRetrievalResult,
            mConfiguration.getConnectionBuilder());
    }

    /**
     * Handles the activity result of the authorization launched by doAuth with request code 100.
     */
    public void result(int requestCode, int resultCode, Intent data) {
        LogUtils.debug(TAG, "onActivityResult->requestCode: " + requestCode + " resultCode: "
            + resultCode + "data: " + ((data == null) ? null : data.getExtras()));

        if (data == null) {
            LogUtils.warn(TAG, "result data is null, return!");
            return;
        }

        AuthorizationResponse response = AuthorizationResponse.fromIntent(data);
        AuthorizationException ex = AuthorizationException.fromIntent(data);

        // The auth state is updated only when the intent carries a response or an error; an intent
        // with neither leaves it untouched and falls to the last branch.
        if (response != null || ex != null) {
            mAuthStateManager.updateAfterAuthorization(response, ex);
        }

        // A response with a code goes on to token exchange; an error shows message code 3 unless
        // access was denied, which closes the view instead.
        if (response != null && response.authorizationCode != null) {
            // authorization code exchange is required
            exchangeAuthorizationCode(response);
        } else if (ex != null) {
            LogUtils.warn(TAG, "Authorization flow failed: " + ex.getMessage());
            if (isViewAttached()) {
                if (OAuth2Utils.isAccessDenied(ex.error)) {
                    mOAuth2LoginViewRef.get().destroy();
                } else {
                    mOAuth2LoginViewRef.get().displayAuthLoginMsg(3);
                }
            }
        } else {
            LogUtils.warn(TAG, "No authorization state retained - reauthorization required");
            if (isViewAttached()) {
                mOAuth2LoginViewRef.get().displayAuthLoginMsg(3);
            }
        }
    }

    @MainThread
    private void exchangeAuthorizationCode(AuthorizationResponse authorizationResponse) {
        LogUtils.info(TAG, "Exchanging authorization code.");
        if (isViewAttached()) {
            // Message code 2 is shown before the token request starts.
            mOAuth2LoginViewRef.get().displayAuthLoginMsg(2);
        }
        // The exchange request is built from the authorization response, so it matches the request
        // that produced the code.
        performTokenRequest(
            authorizationResponse.createTokenExchangeRequest(),
            this::handleCodeExchangeResponse);
    }

    @MainThread
    private void performTokenRequest(TokenRequest request,
                                     AuthorizationService.TokenResponseCallback callback) {
        ClientAuthentication clientAuthentication;
        try {
            // If the current auth state cannot build client authentication for the token endpoint,
            // message code 3 is shown and no request is sent.
            clientAuthentication = mAuthStateManager.getCurrent().getClientAuthentication();
        } catch (ClientAuthentication.UnsupportedAuthenticationMethod ex) {
            LogUtils.warn(TAG, "Token request cannot be made, client authentication for the "
                + "token endpoint could not be constructed (%s)", ex.toString());
            if (isViewAttached()) {
                mOAuth2LoginViewRef.get().displayAuthLoginMsg(3);
            }
            return;
        }

        LogUtils.info(TAG,
            "mAuthServic " + (mAuthService == null) + " callback " + (callback == null) + " client "
                + (clientAuthentication == null ? true : false));
        // A fresh service is created for the token call; this also clears mAuthRequest and
        // mAuthIntent, which are no longer needed once a code has been returned.
        recreateAuthorizationService();

        mAuthService.performTokenRequest(
            request,
            clientAuthentication,
            callback);
    }

    @WorkerThread
    private void handleCodeExchangeResponse(@Nullable TokenResponse tokenResponse,
                                            @Nullable AuthorizationException authException) {
        // Success is judged from the updated auth state rather than from the callback arguments,
        // so a response that leaves the state unauthorized is treated as a failure.
        mAuthStateManager.updateAfterTokenResponse(tokenResponse, authException);
        if (!mAuthStateManager.getCurrent().isAuthorized()) {
            final String message = "Authorization Code exchange failed"
                + ((authException != null) ? authException.error : "");

            // WrongThread inference is incorrect for lambdas
            // noinspection WrongThread
            LogUtils.warn(TAG, "handleCodeExchangeResponse displayNotAuthorized: " + message
                + " authException: " + authException);
            if (isViewAttached()) {
                mOAuth2LoginViewRef.get().displayAuthLoginMsg(3);
            }
        } else {
            LogUtils.info(TAG, "handleCodeExchangeResponse displayAuthorized.");
            // Posting a message moves the user-info fetch onto the main thread, where
            // fetchUserInfo expects to run.
            sendFetchUserInfoMsg();
        }
    }

    @MainThread
    private void fetchUserInfo() {
        LogUtils.info(TAG, "fetchUserInfo start.");
        // The auth state supplies current tokens, refreshing them first if needed, and passes them
        // or an error to the three-argument overload.
        mAuthStateManager.getCurrent().performActionWithFreshTokens(mAuthService,
            this::fetchUserInfo);
    }

    @MainThread
    private void fetchUserInfo(String accessToken, String idToken,
                               AuthorizationException authException) {
        if (authException != null) {
            // cannot refresh fresh token when fetching user profile
            LogUtils.warn(TAG, "Token refresh failed when fetching user info");
            mUserInfoJson.set(null);
            if (isViewAttached()) {
                mOAuth2LoginViewRef.get().displayAuthLoginMsg(3);
            }
            return;
        }

        // The userinfo endpoint comes from the discovery document stored in the service
        // configuration.
        AuthorizationServiceDiscovery discovery =
            mAuthStateManager.getCurrent()
                .getAuthorizationServiceConfiguration()
                .discoveryDoc;

        URL userInfoEndpoint;
        try {
            userInfoEndpoint = new URL(discovery.getUserinfoEndpoint().toString());
        } catch (MalformedURLException urlEx) {
            LogUtils.warn(TAG, "Failed to construct user info endpoint URL", urlEx);
            mUserInfoJson.set(null);
            if (isViewAttached()) {
                mOAuth2LoginViewRef.get().displayAuthLoginMsg(3);
            }
            return;
        }

        // The HTTP call runs off the main thread; once release has shut the executor down, nothing
        // is fetched and the view gets no message.
        if (!mExecutor.isShutdown()) {
            mExecutor.submit(() -> {
                InputStream userInfoResponse = null;
                try {
                    HttpURLConnection conn = (HttpURLConnection)userInfoEndpoint.openConnection();
                    // The access token is sent as a Bearer credential.
                    conn.setRequestProperty("Authorization", "Bearer " + accessToken);
                    // Redirects are not followed, so a redirect is never resent with the Bearer
                    // header to another location.
                    conn.setInstanceFollowRedirects(false);
                    userInfoResponse = conn.getInputStream();
                    // Reads the whole body as UTF-8 before parsing it as one JSON object.
                    String response = Okio.buffer(Okio.source(userInfoResponse))
                        .readString(Charset.forName("UTF-8"));
                    LogUtils.debug(TAG, "fetchUserInfo->response: " + response);

                    mUserInfoJson.set(new JSONObject(response));
                    // doLogin runs right after parsing on the same executor thread, so it reads
                    // the value just stored.
                    doLogin();
                } catch (IOException ex) {
                    LogUtils.warn(TAG, "Network error when querying userinfo endpoint",
                        ex.toString());
                    if (isViewAttached()) {
                        mOAuth2LoginViewRef.get().displayAuthLoginMsg(3);
                    }
                } catch (JSONException ex) {
                    LogUtils.warn(TAG, "Failed to parse userinfo response");
                    if (isViewAttached()) {
                        mOAuth2LoginViewRef.get().displayAuthLoginMsg(3);
                    }
                } finally {
                    // The stream is closed on every path once it has been opened, including after
                    // parse failures.
                    if (userInfoResponse != null) {
                        try {
                            userInfoResponse.close();
                        } catch (IOException ex) {
                            LogUtils.warn(TAG, "Failed to close stream :" + ex.toString());
                        }
                    }
                }
            });
        } else {
            LogUtils.warn(TAG, "fetchUserInfo: excutor service shut down!");
        }
    }

    @WorkerThread
    private void doLogin() {
        // Reads "email" and "name" with an empty default; an empty email shows message code 3. A
        // known email either reports a duplicate or builds the account.
        LogUtils.debug(TAG, "doLogin");
        final JSONObject userInfo = mUserInfoJson.get();
        final String emailAddress = JsonParserUtils.getValue(userInfo, "email", "");
        final String userName = JsonParserUtils.getValue(userInfo, "name", "");
        if (TextUtils.isEmpty(emailAddress)) {
            LogUtils.warn(TAG, "doLogin->userInfo emailAddress is null, return");
            if (isViewAttached()) {
                mOAuth2LoginViewRef.get().displayAuthLoginMsg(3);
            }
        } else {
            mEmailAddress = emailAddress;
            // A duplicate shows message code 5 and revokes the token stored for that address, so
            // no second auth state is kept for it.
            if (isShowDuplicate(mEmailAddress)) {
                LogUtils.info(TAG, "log in duplicate account.");
                if (isViewAttached()) {
                    mOAuth2LoginViewRef.get().displayAuthLoginMsg(5);
                }
                // delete auth state if duplicate account
                new GmailRefreshPresenter(mContext).revokeToken(emailAddress);
            } else {
                mAccount = createEmailAccount(emailAddress, userName);
                // The auth state is tied to the address before doCheckSettings so the new account
                // can find its tokens.
                mAuthStateManager.updateAuthStateWithAccount(emailAddress);

                doCheckSettings(mAccount);
            }
        }
    }

    private Account createEmailAccount(String account, String name) {
        Account emailAccount = new Account();
        emailAccount.setEmailAddress(account);
        emailAccount.setDisplayName(account);
        emailAccount.setSenderName(TextUtils.isEmpty(name) ? account : name);
        HostAuth recvAuth = new HostAuth();
        // An empty password is stored, since sign-in uses OAuth tokens; receive goes to
        // imap.gmail.com port 993 and send to smtp.gmail.com port 465, both with flag value 1.
        recvAuth.setLogin(account, "");
        recvAuth.setConnection("imap", "imap.gmail.com", 993, 1);
        HostAuth sendAuth = new HostAuth();
        sendAuth.setLogin(account, "");
        sendAuth.setConnection("smtp", "smtp.gmail.com", 465, 1);
        emailAccount.mHostAuthRecv = recvAuth;
        emailAccount.mHostAuthSend = sendAuth;
        SignatureHelper.makeDefaultSignature(emailAccount, mContext);
        setSyncInterval(mContext, emailAccount);
        return emailAccount;
    }

    /**
     * Inits OAuth while login
     */
    public void initOAuth() {
        LogUtils.info(TAG, "initOAuth start.");
        // Starts the chain on the executor so discovery and client setup stay off the calling
        // thread.
        mExecutor.submit(this::initializeAppAuth);
    }

    /**
     * Handles the result of retrieving the discovery document; on success the auth state is
     * replaced and the client initialized.
     */
    @MainThread
    private void handleConfigurationRetrievalResult(
        AuthorizationServiceConfiguration config,
        AuthorizationException ex) {
        // A failed discovery fetch shows message code 4 and stops the flow.
        if (config == null) {
            LogUtils.warn(TAG, "Failed to retrieve discovery document" + ex.getClass()
                .getSimpleName());
            if (isViewAttached()) {
                mOAuth2LoginViewRef.get().displayAuthLoginMsg(4);
            }
            return;
        }

        LogUtils.debug(TAG, "Discovery document retrieved: " + config.toJsonString());
        // A new AuthState built on the fetched configuration replaces the old one and discards any
        // earlier tokens.
        mAuthStateManager.replace(new AuthState(config));

        if (!mExecutor.isShutdown()) {
            // Client setup returns to the executor thread, where initializeClient is expected to
            // run.
            mExecutor.submit(this::initializeClient);
        } else {
            LogUtils.warn(TAG, "handleConfigurationRetrievalResult: "
                + "excutor service shut down!");
        }
    }

    public void startAuth() {
        LogUtils.info(TAG, "startAuth.");
        // Queued behind any warm-up task already submitted, which keeps doAuth after the intent
        // build.
        mExecutor.submit(this::doAuth);
    }

    @WorkerThread
    private void doAuth() {
        LogUtils.info(TAG, "doAuth");
        try {
            // On interruption the wait ends early and the method goes on with whatever request and
            // intent are stored.
            mAuthIntentLatch.await();
        } catch (InterruptedException ex) {
            LogUtils.warn(TAG, "Interrupted while waiting for auth intent");
        }

        Intent intent = mAuthService.getAuthorizationRequestIntent(
            mAuthRequest.get(),
            mAuthIntent.get());
        if (isViewAttached()) {
            // Request code 100 identifies the result that later reaches result.
            mOAuth2LoginViewRef.get().startAuthActivity(intent, 100);
        }
    }

    public boolean isConfigurationValid() {
        return mConfiguration.isValid();
    }

    private void disposeAuthService() {
        if (mAuthService != null) {
            mAuthService.dispose();
        }
    }

    public void processConfigurationChanged() {
        // On a changed configuration the auth state is reset to empty and the new configuration is
        // accepted, so the next check reports no change.
        if (mConfiguration.hasConfigurationChanged()) {
            // discard any existing authorization state due to the change of configuration
            LogUtils.info(TAG, "Configuration change detected, discarding old state");
            mAuthStateManager.replace(new AuthState());
            mConfiguration.acceptConfiguration();
        }
    }

    /**
     * Creates an auth service for user interaction
     */
    private void recreateAuthorizationService() {
        LogUtils.info(TAG, "recreateAuthorizationService start.");
        if (mAuthService != null) {
            LogUtils.info(TAG, "Discarding existing AuthService instance");
            mAuthService.dispose();
        }
        mAuthService = createAuthorizationService();
        mAuthRequest.set(null);
        mAuthIntent.set(null);
    }

    @NonNull
    private AuthorizationService createAuthorizationService() {
        LogUtils.info(TAG, "Creating authorization service");
        AppAuthConfiguration.Builder builder = new AppAuthConfiguration.Builder();
        builder.setConnectionBuilder(mConfiguration.getConnectionBuilder());

        return new AuthorizationService(mContext, builder.build());
    }

    @WorkerThread
    private void initializeClient() {
        // Only a statically configured client ID is handled; without one, this only logs and no
        // authorization request is ever posted.
        if (mConfiguration.getClientId() != null) {
            LogUtils.debug(TAG, "Using static client ID: " + mConfiguration.getClientId());
            // use a statically configured client ID
            mClientId.set(mConfiguration.getClientId());
            sendInitAuthRequestMsg();
            return;
        }

        LogUtils.warn(TAG, "It will not happen!");
    }

    private void sendInitAuthRequestMsg() {
        LogUtils.info(TAG, "sendInitAuthRequestMsg start.");
        Message msg = mMainThreadHandler.obtainMessage();
        msg.what = INIT_AUTH_REQUEST_MSG;
        mMainThreadHandler.sendMessage(msg);
    }

    private void sendFetchUserInfoMsg() {
        LogUtils.info(TAG, "sendFetchUserInfoMsg start.");
        Message msg = mMainThreadHandler.obtainMessage();
        msg.what = FETCH_USER_INFO_MSG;
        mMainThreadHandler.sendMessage(msg);
    }

    @MainThread
    private void initializeAuthRequest() {
        LogUtils.info(TAG, "initializeAuthRequest.");
        createAuthRequest();
        warmUpBrowser();
    }

    private void createAuthRequest() {
        AuthorizationRequest.Builder authRequestBuilder =
            new AuthorizationRequest.Builder(
                mAuthStateManager.getCurrent().getAuthorizationServiceConfiguration(),
                mClientId.get(),
                "code",
                mConfiguration.getRedirectUri()).setScope(mConfiguration.getScope());

        mAuthRequest.set(authRequestBuilder.build());
    }

    private void warmUpBrowser() {
        // A new latch per request makes doAuth wait for this request's intent rather than one
        // counted down earlier.
        mAuthIntentLatch = new CountDownLatch(1);
        // Built on the executor so preparing the Custom Tab does not block the main thread.
        mExecutor.execute(() -> {
            LogUtils.debug(TAG, "Warming up browser instance for auth request "
                + mAuthRequest.get().toUri().toString());
            CustomTabsIntent.Builder intentBuilder =
                mAuthService.createCustomTabsIntentBuilder(mAuthRequest.get().toUri());
            // The toolbar color comes from the app's primary color resource.
            intentBuilder.setToolbarColor(getColorCompat(R.color.colorPrimary));
            mAuthIntent.set(intentBuilder.build());
            mAuthIntentLatch.countDown();
        });
    }

    @TargetApi(android.os.Build.VERSION_CODES.M)
    @SuppressWarnings("deprecation")
    private int getColorCompat(@ColorRes int color) {
        return mContext.getColor(color);
    }

    /**
     * Revoke token
     */
    public void revokeToken() {
        // Revokes only once doLogin has recorded an address; before that, nothing is done.
        if (!TextUtils.isEmpty(mEmailAddress)) {
            mAuthStateManager.revokeToken(mEmailAddress);
        }
    }

    @NonNull
    public String getEmailAddress() {
        return mEmailAddress;
    }

    private void shutDownExecutor() {
        // shutdownNow also interrupts a running task, such as doAuth waiting on the latch.
        mExecutor.shutdownNow();
    }

    /**
     * Creates a new executor
     */
    public void newInstanceExecutor() {
        // An executor that is still running is kept, so queued tasks are not dropped.
        if (mExecutor.isShutdown()) {
            mExecutor = Executors.newSingleThreadExecutor();
        }
    }

    /**
     * Disposes auth service and shutdown executor.
     */
    public void release() {
        LogUtils.info(TAG, "release");
        // The service is disposed first, then the executor stops, then the view reference is
        // cleared so later callbacks find no view.
        disposeAuthService();
        shutDownExecutor();
        if (mOAuth2LoginViewRef != null) {
            mOAuth2LoginViewRef.clear();
            mOAuth2LoginViewRef = null;
        }
    }

    /**
     * showConversationList : to show the Email conversation list view if login succeed
     *
     * @param account account
     */
    @Override
    public void showConversationList(Account account) {
        // A null reference after release also ends here, so nothing is sent to a destroyed view.
        if (account == null || mOAuth2LoginViewRef == null) {
            LogUtils.warn(TAG, "showConversationList->account is null");
            return;
        }
        LogUtils.info(TAG, "showConversationList->account: %s",
            HwUtils.convertAddress(account.getEmailAddress()));
        final OAuth2Contract.View view = mOAuth2LoginViewRef.get();
        if (view != null) {
            // The account is handed to the view with a second argument of -1L.
            view.backToConversationListOrSetupOptions(account, -1L);
        }
    }
}
