/*
 * Drives the OAuth code flow: getAuthorizeUri builds the sign-in page URL, handleOauthDesktopUri
 * parses the redirect, and a returned code is exchanged for tokens on a background
 * LiveRequestTask. The client is itself the Receiver for those tasks, so token replies land in
 * onAuthSuccess and user-info replies in onConnected. onAuthSuccess loads the tokens into the
 * shared LiveConnectSession before telling the listener. refreshAccessToken instead runs on the
 * caller's thread and updates the same session. Token calls use a plain HttpClient, and user-info
 * calls use a lazily built, pooled, HTTPS-only client.
 */
package com.huawei.email.oauth.live;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;

import java.io.IOException;
import java.util.Locale;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveAuthClient implements LiveResponse.Receiver {
    /**
     * Both timeouts are in milliseconds (60 s each) and, like the pool limit, apply only to the
     * client built in getSyncClient.
     */
    private static final int CLIENT_CONNECTION_TIMEOUT = 60000;
    private static final int CLIENT_SO_TIMEOUT = 60000;
    private static final int MAX_TOTAL_CONNECTIONS = 100;

    private final String mClientId;
    private final String mScopes;
    private LiveAuthListener mListener;
    private LiveConnectSession mLiveSession;
    private HttpClient mHttpClient;
    /**
     * Built lazily by getSyncClient under mClientLock and reused by every later user-info request.
     */
    private volatile HttpClient mSyncClient;
    private Activity mActivity;
    private Object mClientLock = new Object();

    public LiveAuthClient(final Activity activity,
                          final String clientId,
                          final String scopes,
                          final LiveAuthListener listener) {
        // The session holds a reference back to this client, so its refresh call reaches
        // refreshAccessToken.
        mLiveSession = new LiveConnectSession(this);
        mHttpClient = new DefaultHttpClient();

        mActivity = activity;
        mClientId = clientId;
        mScopes = scopes;
        mListener = listener;
    }

    @Override
    public void onAuthSuccess(final TokenMessage tokenResponse) {
        mLiveSession.loadFromOauthResponse(tokenResponse);
        if (mListener != null) {
            if (TextUtils.isEmpty(mLiveSession.getAccessToken())) {
                LogUtils.warn("LiveAuthClient", "failed to get access token");
                mListener.onError(tokenResponse.toString());
            } else {
                mListener.onAuthSuccess(this);
            }
        }
    }

    @Override
    public void onConnected(final JSONObject result) {
        if (mListener != null) {
            mListener.onComplete(mLiveSession, result);
        }
    }

    @Override
    public void onError(String error) {
        if (mListener != null) {
            mListener.onError(error);
        }
    }

    /**
     * Wraps the query-string error fields in a TokenMessage so the listener gets the same text
     * format as an error token reply; missing fields print as null.
     */
    private void onError(String error, String errorDescription, String errorUri) {
        TokenMessage tokenMessage = new TokenMessage(error, errorDescription, errorUri);
        onError(tokenMessage.toString());
    }

    private void onInvalidUri(final Uri uri) {
        LogUtils.warn("LiveAuthClient", "This is an invalid uri: " + uri);
        onError(uri.toString());
    }

    /**
     * Exchanges the authorization code for an access token.
     */
    private void loadAccessToken(String authCode) {
        createLiveRequestTask(new AccessTokenRequest(mHttpClient, mClientId, authCode));
    }

    /**
     * Blocks the calling thread for the network round trip. Returns true only when the reply holds
     * an access token and type and the session then has a non-empty token. A missing refresh
     * token, an exception or an error reply returns false and leaves the session unchanged.
     */
    public boolean refreshAccessToken() {
        LogUtils.info("LiveAuthClient", "refreshAccessToken");
        // For example, scopes {a, b} are sent as "a b", in the set's iteration order.
        String scope = TextUtils.join(" ", mLiveSession.getScopes());
        String refreshToken = mLiveSession.getRefreshToken();
        // if the session does not have any refresh token, there is no way for it to refresh
        // the access token when the current one is expired.
        if (TextUtils.isEmpty(refreshToken)) {
            return false;
        } else {
            RefreshAccessTokenRequest request = new RefreshAccessTokenRequest(mHttpClient, mClientId,
                    refreshToken, scope);
            LiveResponse response = null;
            try {
                response = request.execute();
            } catch (LiveAuthException e) {
                LogUtils.error("LiveAuthClient", "exception when refresh access token");
                return false;
            } catch (IOException e) {
                LogUtils.error("LiveAuthClient", "IOException when refresh access token");
                return false;
            }

            // An error reply still arrives as a TokenResponse, but it has no access token and so
            // counts as failure.
            if (response instanceof TokenResponse) {
                TokenMessage msg = ((TokenResponse) response).getTokenMessage();
                if (msg.hasAccessToken()) {
                    mLiveSession.loadFromOauthResponse(msg);
                    return !TextUtils.isEmpty(mLiveSession.getAccessToken());
                }
            }
            return false;
        }
    }

    /**
     * Runs in the background with the pooled HTTPS client; the outcome reaches onConnected or
     * onError on the main thread.
     */
    public void loadUserInfo(String authCode) {
        LogUtils.info("LiveAuthClient", "loadUserInfo");
        createLiveRequestTask(new UserInfoRequest(mLiveSession, getSyncClient(), authCode));
    }

    private void createLiveRequestTask(LiveRequest request) {
        new LiveRequestTask(request, this).execute();
    }

    private HttpClient getSyncClient() {
        synchronized (mClientLock) {
            // The lock keeps concurrent first calls from building two clients, and volatile lets
            // the read after the block see the finished client.
            if (mSyncClient == null) {
                HttpParams params = new BasicHttpParams();
                HttpConnectionParams
                        .setConnectionTimeout(params, CLIENT_CONNECTION_TIMEOUT);
                HttpConnectionParams.setSoTimeout(params, CLIENT_SO_TIMEOUT);
                ConnManagerParams.setMaxTotalConnections(params, MAX_TOTAL_CONNECTIONS);

                // use HTTP/1.1 and register only the https scheme
                HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
                SchemeRegistry registry = new SchemeRegistry();
                // Only https on port 443 is registered, so this client cannot open plain http
                // connections.
                registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
                ClientConnectionManager manager = new ThreadSafeClientConnManager(
                        params,
                        registry);
                mSyncClient = new DefaultHttpClient(manager, params);
            }
        }
        return mSyncClient;
    }

    /**
     * Appends client_id, scope, display, response_type=code and locale (for example en_US), then
     * redirect_uri, in that order, to the authorize URI.
     */
    public String getAuthorizeUri() {
        String deviceType = DeviceType.getDeviceType(mActivity);
        Uri.Builder builder = Oauth.getOauthAuthorizeUri(mActivity).buildUpon()
                .appendQueryParameter("client_id", mClientId).appendQueryParameter("scope", mScopes)
                .appendQueryParameter("display", deviceType).appendQueryParameter("response_type", "code")
                .appendQueryParameter("locale", Locale.getDefault().toString());
        Uri webUri = builder.appendQueryParameter("redirect_uri", Oauth.getOauthDesktopUri(mActivity).toString())
                .build();
        return webUri.toString();
    }

    /**
     * Tries three forms in order: token fields in the fragment, a code in the query, then an error
     * in the query. A fragment that fails to parse falls through to the query checks. A URI
     * matching none of these is reported as invalid.
     */
    public void handleOauthDesktopUri(Uri uri) {
        LogUtils.info("LiveAuthClient", "handleOauthDesktopUri");
        // First check if the data is in the fragment form and handle it.
        if (uri.getFragment() != null) {
            try {
                onFragmentResponse(uri);
                return;
            } catch (LiveAuthException e) {
                LogUtils.warn("LiveAuthClient", "failed to get auth from fragment");
            }
        }

        // Check for the code in the query string form
        if (uri.getQuery() != null) {
            String authCode = uri.getQueryParameter("code");
            if (authCode != null) {
                // The exchange runs asynchronously, so this returns before the token arrives.
                loadAccessToken(authCode);
                return;
            }
            String error = uri.getQueryParameter("error");
            if (error != null) {
                final String errorDescription = uri.getQueryParameter("error_description");
                final String errorUri = uri.getQueryParameter("error_uri");
                onError(error, errorDescription, errorUri);
                return;
            }
        }
        onInvalidUri(uri);
    }

    /**
     * A fragment with neither error nor both access_token and token_type makes TokenResponse throw
     * LiveAuthException, which the caller treats as a cue to check the query string.
     */
    private void onFragmentResponse(Uri uri) throws LiveAuthException {
        try {
            LiveResponse.createFromJson(getFragmentParameters(uri), LiveResponse.RESPONSE_TOKEN_TYPE).notifyResult(this);
        } catch (JSONException e) {
            LogUtils.error("LiveAuthClient", "cannot get JSON: ", e.getMessage());
            throw new LiveAuthException("An error occurred on the client during the operation");
        }
    }

    /**
     * Parse the fragment part of the URI into a JSON object.
     */
    private JSONObject getFragmentParameters(Uri uri) throws JSONException {
        String fragment = uri.getFragment();
        String[] vars = TextUtils.split(fragment, "&");
        JSONObject jsonObject = new JSONObject();
        // Example: "access_token=a=b&token_type=bearer&x" gives {access_token: "a=b", token_type:
        // "bearer"}; a piece without '=' or starting with '=' is dropped.
        for (String var : vars) {
            // look for the first '=', since the value itself could contain that character.
            int equalPos = var.indexOf("=");
            if (equalPos > 0) {
                String name = var.substring(0, equalPos);
                String value = var.substring(equalPos + 1);
                // A repeated name keeps its last value, because put replaces the earlier one.
                jsonObject.put(name, value);
            }
        }
        return jsonObject;
    }
}
