package com.huawei.email.oauth.live;

import android.text.TextUtils;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * This class holds all the relevant attributes of session including access
 * token, expires date, and so on.
 */
public class LiveConnectSession {

    private String mAccessToken;
    private Date mExpireDate;
    private String mRefreshToken;
    private Set<String> mScopes;
    private String mTokenType;
    private final LiveAuthClient mClient;

    /**
     * Value of the access token.
     */
    public String getAccessToken() {
        return mAccessToken;
    }

    /**
     * Date when the token expires.
     */
    public Date getExpireDate() {
        // With no expiry loaded, returns the current time, so the token reads as expiring now.
        // Returns a copy, so callers cannot change the stored date.
        return mExpireDate == null ? new Date() : new Date(mExpireDate.getTime());
    }

    /**
     * Constructs a new instance of the LiveConnectSession object.
     */
    LiveConnectSession(LiveAuthClient client) {
        mClient = client;
    }

    /**
     * Refresh token of the session.
     */
    public String getRefreshToken() {
        return mRefreshToken;
    }

    /**
     * Scopes associated with the session.
     */
    public Iterable<String> getScopes() {
        // Null until a response with a scope has been loaded. After that it is an unmodifiable
        // set.
        return mScopes;
    }

    /**
     * Human readable string representation object.
     */
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("LiveConnectSession: {");

        builder.append("expiresIn=");
        // Access and refresh tokens are left out of this string.
        builder.append(mExpireDate);
        builder.append("; ");

        builder.append("scopes=");
        builder.append(mScopes);
        builder.append("; ");

        builder.append("tokenType=");
        builder.append(mTokenType);

        builder.append("}");
        return builder.toString();
    }

    /**
     * Loads session information from the tokenResponse received from the
     * authorization service.
     */
    void loadFromOauthResponse(TokenMessage message) {
        // Access token and type are replaced on every load. Expiry, refresh token and scopes keep
        // their previous values when the response lacks them.
        mAccessToken = message.getAccessToken();
        mTokenType = message.getTokenType();

        if (message.hasExpiresIn()) {
            Calendar calendar = Calendar.getInstance();
            // Counted from the local time of loading; for example, expires_in 3600 gives one hour
            // after this call.
            calendar.add(Calendar.SECOND, message.getExpiresIn());
            mExpireDate = calendar.getTime();
        }

        if (message.hasRefreshToken()) {
            mRefreshToken = message.getRefreshToken();
        }

        if (message.hasScope()) {
            String scopes = message.getScope();
            // Splits on single spaces. Empty parts caused by repeated spaces are dropped in
            // setScopes, so "a  b" gives {a, b}.
            setScopes(scopes.split(" "));
        }
    }

    /**
     * Ask to refresh the token
     */
    boolean refresh() {
        // Synchronous network call on the calling thread.
        return mClient.refreshAccessToken();
    }

    /**
     * Updates the list of scopes associated with this session.
     */
    private void setScopes(String[] scopes) {
        Set<String> newScopes = new HashSet<>();
        if (scopes != null) {
            for (String scope : scopes) {
                if (!TextUtils.isEmpty(scope)) {// To skip empty string if any.
                    newScopes.add(scope);
                }
            }
        }
        mScopes = Collections.unmodifiableSet(newScopes);
    }

    /**
     * Check if the token will expired in certain seconds.
     *
     * @param seconds
     *            the seconds that we can safely ignore
     * @return true if the token will be expired in certain seconds
     */
    boolean isExpireInSecs(int seconds) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND, seconds);
        // Example: with seconds = 300, returns true when the token expires within the next five
        // minutes or has already expired.
        return mExpireDate == null || calendar.getTime().after(mExpireDate);
    }

}
