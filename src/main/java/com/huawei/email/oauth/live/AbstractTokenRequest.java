/*
 * Posts a form-encoded OAuth token request to the token endpoint and turns the JSON reply into a
 * token response. execute adds client_id first and then lets the subclass append its
 * grant-specific fields through constructBody, so client_id always leads the form. Encoding and
 * protocol failures become LiveAuthException, while other IOExceptions from the transport pass
 * through to the caller, which may retry.
 */
package com.huawei.email.oauth.live;

import android.net.Uri;

import com.android.baseutils.LogUtils;
import com.huawei.emailcommon.utility.HwUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

abstract class AbstractTokenRequest extends LiveRequest {
    private final HttpClient mClient;
    private final String mClientId;

    AbstractTokenRequest(final HttpClient client, final String clientId) {
        mClient = client;
        mClientId = clientId;
    }

    /**
     * Called once per execute with a list already holding client_id; implementations append their
     * own pairs to it.
     */
    protected abstract void constructBody(List<NameValuePair> params);

    @Override
    public LiveResponse execute() throws LiveAuthException, IOException {
        LogUtils.info("AbstractTokenRequest", "execute");
        Uri tokenUri = Oauth.getOauthTokenUri(HwUtils.getAppContext());
        HttpPost post = new HttpPost(tokenUri.toString());

        List<NameValuePair> nbPair = new ArrayList<NameValuePair>();
        nbPair.add(new BasicNameValuePair("client_id", mClientId));
        constructBody(nbPair);

        try {
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nbPair, "UTF-8");
            entity.setContentType("application/x-www-form-urlencoded;charset=UTF-8");
            post.setEntity(entity);
            // handleResponse turns a null response, an unreadable body or non-JSON text into an
            // empty JSONObject, which TokenResponse rejects with LiveAuthException as invalid
            // data.
            return LiveResponse.createFromJson(handleResponse(mClient.execute(post)),LiveResponse.RESPONSE_TOKEN_TYPE);
        } catch (UnsupportedEncodingException e) {
            LogUtils.error("AbstractTokenRequest", "UnsupportedEncodingException: " + e.getCause());
            throw new LiveAuthException("An error occurred on the client during the operation", e);
        } catch (ClientProtocolException e) {
            LogUtils.error("AbstractTokenRequest", "ClientProtocolException: " + e.getCause());
            throw new LiveAuthException("An error occurred while communicating with the server during the operation", e);
        }
    }
}
