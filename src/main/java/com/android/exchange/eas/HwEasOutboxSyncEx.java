/*
 * Default outbox hooks for S/MIME handling, returned by getInstance when HwExtensionUtils provides
 * no other object.
 */
package com.android.exchange.eas;

import android.content.Context;

import com.android.emailcommon.provider.EmailContent;
import com.huawei.extension.HwExtensionUtils;

import java.io.FileOutputStream;

public class HwEasOutboxSyncEx {
    public static HwEasOutboxSyncEx getInstance() {
        HwEasOutboxSyncEx instance =
                (HwEasOutboxSyncEx)HwExtensionUtils.createObj(HwEasOutboxSyncEx.class);
        if (instance == null) {
            instance = new HwEasOutboxSyncEx();
        }
        return instance;
    }

    /**
     * The base version writes nothing and reports false, and isDirty likewise never flags a
     * message.
     */
    public boolean writeSmimeMessage(Context context, EmailContent.Message message, FileOutputStream outputStream) {
        return false;
    }

    public boolean isDirty(EmailContent.Message message) {
        return false;
    }
}
