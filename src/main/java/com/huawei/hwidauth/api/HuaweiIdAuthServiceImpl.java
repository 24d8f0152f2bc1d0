/*
 * Supplies a sign-in Intent for a fixed activity and parameter set: getSignInIntent logs, then
 * passes the stored activity to the stored params' getWebViewActivity and returns its Intent, or
 * null.
 */
package com.huawei.hwidauth.api;

import android.app.Activity;
import android.content.Intent;

import com.huawei.hwidauth.utils.AuthLogger;

/**
 * Login interface implementation class
 *
 */
public class HuaweiIdAuthServiceImpl extends HuaweiIdAuthParams implements HuaweiIdAuthService {
    private Activity activity;

    private HuaweiIdAuthParams params;

    HuaweiIdAuthServiceImpl(Activity activity, HuaweiIdAuthParams huaweiIdAuthParams) {
        this.activity = activity;
        this.params = huaweiIdAuthParams;
    }

    /**
     * Rewrite authorization or account interface
     *
     * @return Intent
     */
    @Override
    public Intent getSignInIntent() {
        AuthLogger.i("HuaweiIdAuthServiceImpl", "getSignInIntent", true);

        // Uses the params object passed to the constructor, not the fields this instance inherits,
        // which stay unset.
        return this.params.getWebViewActivity(activity);
    }

}
