package com.android.email.oauth20.microsoft.office365;

import android.content.Context;

import com.huawei.email.R;
import com.huawei.emailcommon.utility.HwUtils;

/**
 * The Office 365 sign-in settings: the authority that issues the tokens, and the resource (the
 * mail service) they are for. Both are string settings of the app.
 */
public final class MsaO365Config {
    private MsaO365Config() {
    }

    public static String getMsaO365Authority(Context context) {
        return HwUtils.getConfigByKey(context, R.string.office365_authority);
    }

    public static String getMsaO365ResourceId(Context context) {
        return HwUtils.getConfigByKey(context, R.string.office365_resource_id);
    }
}
