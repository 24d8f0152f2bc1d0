/*
 * Exchanges an authorization code for tokens with the authorization_code grant; the redirect_uri
 * sent here is the same desktop URI that LiveAuthClient.getAuthorizeUri puts into the authorize
 * request.
 */
package com.huawei.email.oauth.live;

import com.huawei.emailcommon.utility.HwUtils;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.message.BasicNameValuePair;

class AccessTokenRequest extends AbstractTokenRequest {
    private final String mCode;

    AccessTokenRequest(final HttpClient client, final String clientId, final String code) {
        super(client, clientId);
        mCode = code;
    }

    @Override
    protected void constructBody(List<NameValuePair> params) {
        params.add(new BasicNameValuePair("code", mCode));
        params.add(new BasicNameValuePair("redirect_uri", Oauth.getOauthDesktopUri(HwUtils.getAppContext()).toString()));
        params.add(new BasicNameValuePair("grant_type", "authorization_code"));
    }

}
