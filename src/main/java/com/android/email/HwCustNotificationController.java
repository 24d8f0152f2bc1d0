/*
 * Default notification hooks that change nothing: the vibrate setter reports false and each
 * send-failure feature check returns false, so callers keep their standard behaviour.
 */
package com.android.email;

import android.content.Context;

import androidx.core.app.NotificationCompat;

public class HwCustNotificationController {
    public boolean setNotificationVibrate(Context context, NotificationCompat.Builder b) {
        return false;
    }

    public boolean isEnableSendTooLargeOrSendRetryFail() {
        return false;
    }

    public boolean isEnableSendTooLarge() {
        return false;
    }

    public boolean isEnableSendRetryFail() {
        return false;
    }
}
