/*
 * Refreshes and revokes Gmail OAuth tokens through AppAuth, one account at a time, with token
 * state kept per account name in AuthStateManager. A caller first builds the AuthorizationService
 * with createAuthorizationService, then calls refreshAccessToken with a latch. That request runs
 * asynchronously, and its callback stores the result and counts the latch down, so the caller can
 * wait on it. revokeToken is separate: it calls AuthStateManager.revokeToken for the account and
 * posts the token to the revocation endpoint on a one-off background thread. disposeAuthService
 * releases the service when the caller is done.
 */
package com.android.email.oauth20.gmail;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.android.baseutils.LogUtils;
import com.android.email.oauth20.JsonParserUtils;
import com.google.common.base.Preconditions;
import com.huawei.email.R;
import com.huawei.emailcommon.utility.HwUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.AuthorizationServiceDiscovery;
import net.openid.appauth.ClientAuthentication;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;

public class GmailRefreshPresenter {
    private static final String TAG = "appauth->GmailRefreshPresenter";
    // 10秒
    private static final int CONNECTION_TIMEOUT_MS = (int) TimeUnit.SECONDS.toMillis(10);
    // 10秒
    private static final int READ_TIMEOUT_MS = (int) TimeUnit.SECONDS.toMillis(10);
    /**
     * Null until createAuthorizationService runs, and performTokenRequest uses it, so that method
     * must be called before any refresh.
     */
    private AuthorizationService mAuthService;
    private Context mContext;
    /**
     * Set by each refreshAccessToken call and read later by the callback, so overlapping refreshes
     * on one presenter would share the latch and account name.
     */
    private CountDownLatch mCountDownLatch;
    private String mAccountName;
    private AuthStateManager mAuthStateManager;
    private Configuration mConfiguration;

    public GmailRefreshPresenter(Context context) {
        mContext = Preconditions.checkNotNull(context, "context cannot be null!");
        mAuthStateManager = AuthStateManager.getInstance(mContext);
        mConfiguration = Configuration.getInstance(mContext);
    }

    /**
     * 重刷AccessToken.
     *
     * @param countDownLatch 信号量对象
     * @param accountName    昵称
     */
    public void refreshAccessToken(CountDownLatch countDownLatch, String accountName) {
        LogUtils.info(TAG, "appauth->refreshAccessToken");
        mCountDownLatch = countDownLatch;
        mAccountName = accountName;
        try {
            // The refresh request is built from the account's stored state; if building it throws
            // IllegalStateException, the exception is logged and no request or callback follows.
            performTokenRequest(mAuthStateManager.getCurrent(mAccountName).createTokenRefreshRequest(),
                    this::handleAccessTokenResponse);
        } catch (IllegalStateException e) {
            LogUtils.warn(TAG, "Creates a token request exceptionally!");
        }
    }

    /**
     * 更新刷新后的Token.
     *
     * @param tokenResponse 返回参数
     * @param ex            错误参数
     */
    private void handleAccessTokenResponse(@Nullable TokenResponse tokenResponse,
            @Nullable AuthorizationException ex) {
        // The response or error is stored for mAccountName before the latch is released, so a
        // thread waiting on the latch sees the updated state.
        mAuthStateManager.updateAfterTokenResponse(tokenResponse, ex, mAccountName);
        mCountDownLatch.countDown();
    }

    /**
     * 申请刷新Token请求.
     *
     * @param tokenRequest  请求参数
     * @param tokenCallback 回调对象
     */
    private void performTokenRequest(TokenRequest tokenRequest, AuthorizationService.TokenResponseCallback tokenCallback) {
        LogUtils.info(TAG, "appauth->performTokenRequest start.");
        ClientAuthentication authentication;
        try {
            // Client authentication comes from the same account's stored state; when its method is
            // unsupported, the request is dropped without invoking the callback.
            authentication = mAuthStateManager.getCurrent(mAccountName).getClientAuthentication();
        } catch (ClientAuthentication.UnsupportedAuthenticationMethod ex) {
            LogUtils.warn(TAG,
                    "appauth->Token request cannot be made, client authentication for the token "
                            + "endpoint could not be constructed (%s)", ex);
            return;
        }
        // Sends the request asynchronously; AppAuth later calls tokenCallback with either a
        // response or an exception.
        mAuthService.performTokenRequest(tokenRequest, authentication, tokenCallback);
    }

    /**
     * 创建AuthorizationService.
     */
    public void createAuthorizationService() {
        LogUtils.info(TAG, "appauth->Creating authorization service");
        AppAuthConfiguration.Builder builder = new AppAuthConfiguration.Builder();
        // The connection builder from Configuration controls how AppAuth opens its HTTP
        // connections for token requests.
        builder.setConnectionBuilder(mConfiguration.getConnectionBuilder());
        mAuthService = new AuthorizationService(mContext, builder.build());
    }

    /**
     * dispose AuthorizationService.
     */
    public void disposeAuthService() {
        LogUtils.info(TAG, "disposeAuthService start.");
        if (mAuthService != null) {
            mAuthService.dispose();
        }
    }

    /**
     * 撤销Gmail认证账号.
     *
     * @param account 邮箱账号
     */
    public void revokeToken(String account) {
        AuthorizationServiceConfiguration serviceConfiguration =
                mAuthStateManager.getCurrent(account).getAuthorizationServiceConfiguration();
        // Without a stored service configuration there is no source for the endpoint, so neither
        // the local nor the remote revocation happens.
        if (serviceConfiguration == null) {
            LogUtils.warn(TAG, "revokeToken: configuration is null, return.");
            return;
        }
        URL revocationEndpoint = null;
        AuthorizationServiceDiscovery discoveryDoc = serviceConfiguration.discoveryDoc;
        try {
            String revocationDefault =
                    HwUtils.getConfigByKey(mContext, R.string.revocation_endpoint_default);
            String uri;
            // Uses the discovery document's revocation_endpoint when a document exists, passing
            // the configured default as the fallback value; with no document, the default is used
            // directly.
            if (discoveryDoc != null) {
                uri = JsonParserUtils.getValue(discoveryDoc.docJson, "revocation_endpoint",
                        revocationDefault);
            } else {
                uri = revocationDefault;
            }
            revocationEndpoint = new URL(uri);
        } catch (MalformedURLException urlEx) {
            LogUtils.warn(TAG, "Failed to construct user revokeToken endpoint URL", urlEx.toString());
            return;
        }
        ExecutorService singleExecutor = Executors.newSingleThreadExecutor();
        String token = null;
        // When the access token has expired, the refresh token is sent for revocation; otherwise
        // the current access token is sent.
        if (mAuthStateManager.isAccessTokenExpired(account)) {
            token = mAuthStateManager.getCurrent(account).getRefreshToken();
        } else {
            token = mAuthStateManager.getCurrent(account).getAccessToken();
        }
        if (!TextUtils.isEmpty(token)) {
            String revokeRequest = "token=" + token;
            // The local state is revoked before the POST is queued, so the local change happens
            // even if the network call later fails.
            mAuthStateManager.revokeToken(account);
            // An effectively final copy that the lambda can capture.
            URL finalRevocationEndpoint = revocationEndpoint;
            singleExecutor.submit(() -> {
                executeRevokeToken(finalRevocationEndpoint, revokeRequest);
            });
        }
        // shutdown lets the queued task run and then ends the thread; it does not wait, so
        // revokeToken returns before the POST completes.
        singleExecutor.shutdown();
    }

    /**
     * Runs on the executor thread and sends the form body as a POST; the response code is only
     * logged, and IO errors are logged rather than rethrown.
     */
    private void executeRevokeToken(URL revocationEndpoint, String revokeRequest) {
        if (revocationEndpoint != null && revokeRequest != null) {
            OutputStream os = null;
            try {
                HttpURLConnection httpURLConnection = (HttpURLConnection) revocationEndpoint.openConnection();
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setConnectTimeout(CONNECTION_TIMEOUT_MS);
                httpURLConnection.setReadTimeout(READ_TIMEOUT_MS);
                os = httpURLConnection.getOutputStream();
                byte[] requestBody; // 参数编码格式
                requestBody = revokeRequest.getBytes("UTF-8");
                os.write(requestBody);
                os.flush();
                // getResponseCode sends the request and waits for the status, bounded by the
                // 10-second connect and read timeouts.
                LogUtils.info(TAG, "revokeToken->responseCode: " + httpURLConnection.getResponseCode());
            } catch (IOException ex) {
                LogUtils.warn(TAG, "Network error when revoking token : ", ex.toString());
            } finally {
                // The stream is closed even after a failed write; a failure while closing is only
                // logged.
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException io) {
                        LogUtils.warn(TAG, "Network error when revoking token : ", io.toString());
                    }
                }
            }
        }
    }
}
