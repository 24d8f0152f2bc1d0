/*
 * Process-wide singleton that handles mail intents on an IntentHandlerThread. Each intent is
 * routed by its action string to one of three static handlers in MailIntentService, which receive
 * the active EmailApplication and the intent.
 */
package com.android.mail;

import android.content.Intent;

import com.android.baseutils.LogUtils;
import com.android.email.EmailApplication;
import com.huawei.mail.utils.IntentHandlerThread;

public class MailIntentHandlerThread extends IntentHandlerThread {

    private static volatile MailIntentHandlerThread sInstance = null;

    private MailIntentHandlerThread() {

    }

    /**
     * Double-checked locking on the volatile field: the lock is taken only while no instance
     * exists, and the first caller creates the only instance.
     */
    public static MailIntentHandlerThread getInstance() {
        if (sInstance == null) {
            synchronized (MailIntentHandlerThread.class) {
                if (sInstance == null) {
                    sInstance = new MailIntentHandlerThread();
                }
            }
        }
        return sInstance;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            LogUtils.warn("MailIntentHandlerThread", "onHandleIntent -> intent is null ,return directly");
            return;
        }
        String action = intent.getAction();
        EmailApplication mailApplication = EmailApplication.getActiveInstance();
        if ("com.android.mail.action.RESEND_NOTIFICATIONS".equals(action)) {
            MailIntentService.handleResendNotifications(mailApplication, intent);
        } else if ("com.android.mail.action.SEND_SET_NEW_EMAIL_INDICATOR".equals(action)) {
            MailIntentService.handleSendSetNewEmailIndicator(mailApplication, intent);
        } else if ("com.android.mail.action.ACTION_SEND_CLEAR_NOTIFICATION".equals(action)) {
            MailIntentService.handleSendClearNotification(mailApplication, intent);
        } else {
            LogUtils.info("MailIntentHandlerThread", "onHandleIntent -> action no matches.");
        }
    }

}
