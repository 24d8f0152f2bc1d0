/*
 * Overrides the account-validation hook. It opens ValidateAccountActivity when
 * HwCustUtilityImpl.IS_ATT is set, the context is not already that activity and MailPrefs says
 * accounts need validating on launch. When this object is the one EmailApplication holds, every
 * resumed activity is passed in, and the instanceof check stops the screen from reopening itself.
 * A missing activity is only logged.
 */
package com.android.email;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.android.baseutils.LogUtils;
import com.android.mail.preferences.MailPrefs;
import com.huawei.email.activity.setup.snt.ValidateAccountActivity;

public class HwCustEmailApplicationImpl extends HwCustEmailApplication {
    private static final String TAG = "HwCustEmailApplicationImpl";

    @Override
    public void startAccountsValidationActivityIfNeeded(Context context) {
        if (HwCustUtilityImpl.IS_ATT
                && context != null
                && !(context instanceof ValidateAccountActivity)
                && MailPrefs.get(context).needValidateAccountOnLaunch()) {
                Intent intent = new Intent(context,
                        ValidateAccountActivity.class);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                LogUtils.error(TAG, "Activity not found exception");
            }
        }
    }
}
