/*
 * Holds a string body as UTF-8 bytes: writeTo emits them base64-encoded with CRLF line breaks,
 * while getInputStream gives the raw bytes.
 */
package com.android.emailcommon.internet;

import android.util.Base64;

import com.android.emailcommon.mail.Body;
import com.android.emailcommon.mail.MessagingException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** A UTF-8 text body, written base64-encoded. */
public class TextBody implements Body {
    final String mBody;

    public TextBody(String body) {
        mBody = body;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException, MessagingException {
        byte[] bytes = mBody.getBytes(StandardCharsets.UTF_8);
        // The whole body is encoded in one buffer, so memory grows with the text size.
        out.write(Base64.encode(bytes, Base64.CRLF));
    }

    @Override
    public InputStream getInputStream() throws MessagingException {
        // Unlike writeTo, the stream is not base64; a null body makes both methods throw
        // NullPointerException.
        return new ByteArrayInputStream(mBody.getBytes(StandardCharsets.UTF_8));
    }
}
