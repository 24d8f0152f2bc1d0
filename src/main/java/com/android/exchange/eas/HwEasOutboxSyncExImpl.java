/*
 * S/MIME outbox hooks: secured messages are written through SmimeUtilities and flagged dirty, both
 * only while S/MIME is enabled.
 */
package com.android.exchange.eas;

import android.content.Context;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.security.SmimeUtilities;
import com.android.emailcommon.utility.EOLConvertingOutputStream;

import java.io.FileOutputStream;

public class HwEasOutboxSyncExImpl extends HwEasOutboxSyncEx {
    @Override
    public boolean writeSmimeMessage(Context context, EmailContent.Message message, FileOutputStream outputStream) {
        if (SmimeUtilities.isSmimeEnabled() && message != null && message.isSecured()) {
            try {
                // The stream is wrapped in an EOLConvertingOutputStream and the message is looked
                // up by its id; true is returned only when the write completes without a
                // MessagingException.
                SmimeUtilities.writeSmimeMessage(context, message.mId, new EOLConvertingOutputStream(outputStream));
                return true;
            } catch (MessagingException e) {
                LogUtils.error("HwEasOutboxSyncExImpl", "failed to write smime message");
                return false;
            }
        }

        return false;
    }

    @Override
    public boolean isDirty(EmailContent.Message message) {
        // Uses the same condition that lets writeSmimeMessage run.
        return SmimeUtilities.isSmimeEnabled() && message != null && message.isSecured();
    }
}
