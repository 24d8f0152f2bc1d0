package com.android.email.security;

import android.content.Context;

import com.android.emailcommon.internet.Rfc822Output;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.EmailContent;

import java.io.IOException;
import java.io.OutputStream;

/** Writes a secured message, from its fields in memory, as a MIME message into its file. */
public class SmimeWriter {
    public static void write(Context context, EmailContent.Message message, OutputStream out)
            throws IOException, MessagingException {
        Rfc822Output.writeTo(context, message, out, false, true, null, null);
    }
}
