/*
 * Static accessors that turn configured OAuth endpoint strings (API, token, authorize, desktop)
 * into Uri objects; the private constructor prevents instances.
 */
package com.huawei.email.oauth.live;

import android.content.Context;
import android.net.Uri;

import com.huawei.email.R;
import com.huawei.emailcommon.utility.HwUtils;

/**
 * Oauth
 * contain the information of configuration of OAuth
 */
public final class Oauth {
    private Oauth() {
    }

    public static Uri getOauthApiUri(Context context) {
        // Each getter looks up its string via HwUtils.getConfigByKey with a resource key, then
        // parses it, so the endpoint follows configuration rather than code.
        return Uri.parse(HwUtils.getConfigByKey(context, R.string.oauth_api_url));
    }

    public static Uri getOauthTokenUri(Context context) {
        return Uri.parse(HwUtils.getConfigByKey(context, R.string.oauth_token_url));
    }

    public static Uri getOauthAuthorizeUri(Context context) {
        return Uri.parse(HwUtils.getConfigByKey(context, R.string.oauth_authorize_url));
    }

    public static Uri getOauthDesktopUri(Context context) {
        return Uri.parse(HwUtils.getConfigByKey(context, R.string.oauth_desktop_url));
    }

    public static class GrantType {
    }

    public static class ResponseType {
    }

}
