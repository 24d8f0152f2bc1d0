/*
 * Builds an authenticated GET request for a user-info endpoint and runs it through a shared
 * HttpClient. The constructor fixes the request URI once: it resolves relative paths against the
 * OAuth API base and adds two suppress flags. execute refreshes the session token if it is close
 * to expiry and attaches it as a bearer header. It then turns the parsed JSON body into a
 * LiveResponse.
 */
package com.huawei.email.oauth.live;

import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.huawei.emailcommon.utility.HwUtils;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicHeader;

public class UserInfoRequest extends LiveRequest {
    private static final String TAG = "UserInfoRequest";
    /**
     * Built once at class load, with the platform release in its value.
     */
    private static final Header LIVE_LIBRARY_HEADER = new BasicHeader("X-HTTP-Live-Library", "android/" + Build.VERSION.RELEASE + "_5.0");
    private final HttpClient mClient;
    private final LiveConnectSession mSession;
    private final Uri           mRequestUri;

    UserInfoRequest(LiveConnectSession session, HttpClient client, String path) {
        mSession = session;
        mClient = client;

        String encodedPath = path;
        String query = "";
        // Only the first '?' splits the path from the query, and the query is kept as
        // already-encoded text; for example, "me?x=1" gives path "me" and query "x=1".
        int i = path.indexOf("?");
        if (i >= 0) {
            encodedPath = path.substring(0, i);
            query = path.substring(i + 1);
        }

        Uri parsedUri = Uri.parse(encodedPath);

        Uri.Builder builder;
        if (parsedUri.isAbsolute()) {
            builder = parsedUri.buildUpon().encodedQuery(query);
        } else {
            // A path with no scheme is appended to the OAuth API base URI, so "me?x=1" becomes the
            // base plus "/me", followed by "x=1" and the two suppress flags.
            builder = Oauth.getOauthApiUri(HwUtils.getAppContext()).buildUpon().appendEncodedPath(parsedUri.getEncodedPath()).encodedQuery(query);
        }
        builder.appendQueryParameter("suppress_response_codes", Boolean.TRUE.toString());
        builder.appendQueryParameter("suppress_redirects", Boolean.TRUE.toString());
        mRequestUri = builder.build();
    }

    @Override
    public LiveResponse execute() throws LiveAuthException, IOException {
        HttpUriRequest request = createHttpRequest();
        request.addHeader(LIVE_LIBRARY_HEADER);

        // Refreshes the session when its token expires within 30 seconds.
        if (mSession.isExpireInSecs(30)) {
            mSession.refresh();
        }

        // If the token still expires within 3 seconds after the refresh step, the request is sent
        // without an Authorization header rather than with a token that is about to lapse.
        if (!mSession.isExpireInSecs(3)) {
            request.addHeader(createAuthenticationHeader(mSession));
        }

        LogUtils.info(TAG, "execute");
        try {
            org.apache.http.HttpResponse response = mClient.execute(request);
            org.json.JSONObject responseBody = handleResponse(response);
            return LiveResponse.createFromJson(responseBody, 2);
        } catch (ClientProtocolException e) {
            LogUtils.error(TAG, "execute: " + e.getMessage());
            // Only protocol errors are wrapped in LiveAuthException; other IOExceptions reach the
            // caller as they are.
            throw new LiveAuthException("An error occurred on the client during the operation", e);
        }
    }

    private HttpUriRequest createHttpRequest() {
        return new HttpGet(mRequestUri.toString());
    }

    private Header createAuthenticationHeader(LiveConnectSession session) {
        String[] headerInfo = {"bearer", session.getAccessToken()};
        String header = TextUtils.join(" ", headerInfo);
        return new BasicHeader("Authorization", header);
    }
}
