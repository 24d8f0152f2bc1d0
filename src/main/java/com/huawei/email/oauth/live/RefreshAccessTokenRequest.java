/*
 * Supplies the form fields of an OAuth 2.0 refresh-token grant to AbstractTokenRequest, which
 * receives the HTTP client and client id.
 */
package com.huawei.email.oauth.live;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Asks the token endpoint for a new access token in exchange for a refresh token.
 */
public class RefreshAccessTokenRequest extends AbstractTokenRequest {
    private final String mRefreshToken;
    private final String mScope;

    public RefreshAccessTokenRequest(HttpClient client, String clientId, String refreshToken, String scope) {
        super(client, clientId);
        mRefreshToken = refreshToken;
        mScope = scope;
    }

    @Override
    protected void constructBody(List<NameValuePair> params) {
        params.add(new BasicNameValuePair("refresh_token", mRefreshToken));
        params.add(new BasicNameValuePair("scope", mScope));
        // This grant type asks the endpoint to trade the refresh token, limited to the given
        // scope, for a new access token.
        params.add(new BasicNameValuePair("grant_type", "refresh_token"));
    }
}
