/*
 * Holds one token endpoint outcome: either a success (access token and type, plus an optional
 * refresh token, lifetime and scope) or an error (code, description, URI). Unset strings default
 * to empty and an unset lifetime to -1, and the has* checks read those defaults as absence.
 * toString prints the success form only when both token and type are present, and neither form
 * includes the access or refresh token.
 */
package com.huawei.email.oauth.live;

import android.text.TextUtils;

public class TokenMessage {
    private String mAccessToken;
    private String mTokenType;
    private int mExpiresIn;
    private String mRefreshToken;
    private String mScope;
    private String mError;
    private String mDescription;
    private String mErrorUri;

    TokenMessage(String accessToken, String type) {
        mAccessToken = "";
        mTokenType = "";

        // -1 marks an unknown lifetime; hasExpiresIn treats only this exact value as absent, so 0
        // counts as present.
        mExpiresIn = -1;

        mRefreshToken = "";
        mScope = "";
        mError = "";
        mDescription = "";
        mErrorUri = "";

        // Assigned after the defaults, so a null argument stays null rather than empty; the has*
        // checks handle that through TextUtils.isEmpty.
        mAccessToken = accessToken;
        mTokenType = type;
    }

    TokenMessage(String err, String des, String uri) {
        mAccessToken = "";
        mTokenType = "";

        mExpiresIn = -1;

        mRefreshToken = "";
        mScope = "";
        mError = "";
        mDescription = "";
        mErrorUri = "";

        // These may be null, for example when a redirect has no error_description; toErrorString
        // then prints null.
        mError = err;
        mDescription = des;
        mErrorUri = uri;
    }

    public void setExpiresIn(int expiresIn) {
        mExpiresIn = expiresIn;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public void setRefreshToken(String refreshToken) {
        mRefreshToken = refreshToken;
    }

    public void setScope(String scope) {
        mScope = scope;
    }

    public int getExpiresIn() {
        return mExpiresIn;
    }

    public String getRefreshToken() {
        return mRefreshToken;
    }

    public String getScope() {
        return mScope;
    }

    public String getTokenType() {
        return mTokenType;
    }

    public String getError() {
        return mError;
    }

    public String getDescription() {
        return mDescription;
    }

    public boolean hasExpiresIn() {
        return mExpiresIn != -1;
    }

    public boolean hasRefreshToken() {
        return !TextUtils.isEmpty(mRefreshToken);
    }

    public boolean hasScope() {
        return !TextUtils.isEmpty(mScope);
    }

    /**
     * Both fields are required, so a token without a type counts as failure in
     * TokenResponse.notifyResult and LiveAuthClient.refreshAccessToken.
     */
    public boolean hasAccessToken() {
        return !TextUtils.isEmpty(mAccessToken) && !TextUtils.isEmpty(mTokenType);
    }

    @Override
    public String toString() {
        if (hasAccessToken()) {
            return toSuccessString();
        } else {
            return toErrorString();
        }
    }

    private String toSuccessString() {
        return "TokenMessage: {"
               + "expiresIn=" + mExpiresIn + "; " + "scopes=" + mScope + "; " + "tokenType=" + mTokenType
               + "}";
    }

    private String toErrorString() {
        return  "TokenMessage: {"
                + "Error=" + mError + "; "
                + "Des=" + mDescription + "; "
                + "Uri=" + mErrorUri
                + "}";
    }
}
