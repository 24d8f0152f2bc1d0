/*
 * getInstance builds a new object on each call through HwExtensionUtils.createObj and falls back
 * to a plain instance when that yields null. It therefore never returns null. The default
 * uploadAttachments does nothing.
 */
package com.android.email;

import android.content.Context;

import com.android.emailcommon.internet.MimeMultipart;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.EmailContent;
import com.huawei.extension.HwExtensionUtils;

public class HwLegacyConversionsEx {
    public static HwLegacyConversionsEx getInstance() {
        HwLegacyConversionsEx instance = (HwLegacyConversionsEx) HwExtensionUtils.createObj(HwLegacyConversionsEx.class);
        return instance == null ? new HwLegacyConversionsEx() : instance;
    }

    public void uploadAttachments(Context context, EmailContent.Message msg, MimeMultipart multiPart) throws MessagingException {
    }
}
