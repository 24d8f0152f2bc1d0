/*
 * S/MIME hook implementation that forwards each of its four methods unchanged to the matching
 * static method of SmimeUtilities, in place of the base class's no-op defaults.
 */
package com.android.email;

import android.content.Context;

import com.android.emailcommon.mail.Message;
import com.android.emailcommon.provider.EmailContent;
import com.android.smime.SmimeUtilities;

import java.util.regex.Pattern;

public class HwSmimeUtilityExImpl extends HwSmimeUtilityEx {
    static {
        Pattern.compile("\\s*(\"[^\"]*\"|[^<>\"]+)\\s*<([^<>]+)>\\s*");
    }

    public void setSmimeBodyContent(Context context, Message message, EmailContent.Message localMessage, boolean isMessageLoaded) {
        SmimeUtilities.setSmimeBodyContent(context, message, localMessage, isMessageLoaded);
    }

    /**
     * The answer comes straight from SmimeUtilities, not the base class's fixed false.
     */
    public boolean isLoadSmimeMsgCompleted(Message message, boolean isTextViewNull, int loadAttachments) {
        return SmimeUtilities.isLoadSmimeMsgCompleted(message, isTextViewNull, loadAttachments);
    }

    /**
     * The flags come from SmimeUtilities instead of the base class's fixed zero.
     */
    public int getMessageSecurityFlags(Message message) {
        return SmimeUtilities.getMessageSecurityFlags(message);
    }

    public void clearSensitiveData(Message message, EmailContent.Message localMessage, EmailContent.Body body, boolean isSnippetNull) {
        SmimeUtilities.clearSensitiveData(message, localMessage, body, isSnippetNull);
    }
}
