/*
 * Default S/MIME hook whose getInstance returns the object HwExtensionUtils.createObj builds for
 * this class, or a plain instance when that is null. The base methods do nothing, report loading
 * as not completed and return zero flags, so callers keep working when no extension object is
 * created.
 */
package com.android.email;

import android.content.Context;

import com.android.emailcommon.mail.Message;
import com.android.emailcommon.provider.EmailContent;
import com.huawei.extension.HwExtensionUtils;

import java.util.regex.Pattern;

public class HwSmimeUtilityEx {
    static {
        Pattern.compile("\\s*(\"[^\"]*\"|[^<>\"]+)\\s*<([^<>]+)>\\s*");
    }

    public static HwSmimeUtilityEx getInstance() {
        HwSmimeUtilityEx smimeUtilityEx = (HwSmimeUtilityEx) HwExtensionUtils.createObj(HwSmimeUtilityEx.class);
        return smimeUtilityEx == null ? new HwSmimeUtilityEx() : smimeUtilityEx;
    }

    public void setSmimeBodyContent(Context context, Message message, EmailContent.Message localMessage, boolean isMessageLoaded) {
    }

    public boolean isLoadSmimeMsgCompleted(Message message, boolean isTextViewNull, int loadAttachments) {
        return false;
    }

    public int getMessageSecurityFlags(Message message) {
        return 0;
    }

    public void clearSensitiveData(Message message, EmailContent.Message localMessage, EmailContent.Body body, boolean isSnippetNull) {
    }
}
