/*
 * Reports whether two features are on by reading system settings through HwUtility on every call,
 * so a changed setting takes effect on the next check. Vibration setup is handed to
 * HwCustNotificationUtility.
 */
package com.android.email;

import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.android.mail.utils.HwCustNotificationUtility;
import com.huawei.emailcommon.utility.HwUtility;
import com.huawei.emailcommon.utility.HwUtils;

public class HwCustNotificationControllerImpl extends HwCustNotificationController {

    @Override
    public boolean isEnableSendTooLarge() {
        return "true".equals(HwUtility.
                settingExGetString(HwUtils.getAppContext(), "showSendMailfailToast"));
    }

    @Override
    public boolean isEnableSendRetryFail() {
        return "true".equals(HwUtility.settingExGetString(HwUtils.getAppContext(),
                "email_send_retry"));
    }

    @Override
    public boolean setNotificationVibrate(Context context, NotificationCompat.Builder builder) {
        return HwCustNotificationUtility.setNotificationVibrate(context, builder);
    }

    @Override
    public boolean isEnableSendTooLargeOrSendRetryFail() {
        // Short-circuits: when isEnableSendTooLarge is true, the retry setting is not read at all.
        return isEnableSendTooLarge() || isEnableSendRetryFail();
    }
}
