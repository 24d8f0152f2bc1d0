package com.android.emailcommon.internet;

import android.util.Base64;
import android.util.Base64OutputStream;

import com.android.emailcommon.TempDirectory;
import com.android.emailcommon.mail.Body;
import com.android.emailcommon.mail.MessagingException;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A body kept in a temp file. Parsed bodies keep their bytes as received, with their transfer
 * encoding, so writeTo gives them back unchanged; other bodies are written base64-encoded.
 */
public class BinaryTempFileBody implements Body {
    private File mFile;
    /** The Content-Transfer-Encoding of the stored bytes; null when they are decoded. */
    private String mEncoding;

    public void setEncoding(String encoding) {
        mEncoding = encoding;
    }

    /** A new temp file to write the body into. */
    public OutputStream getOutputStream() throws IOException {
        mFile = File.createTempFile("body", null, TempDirectory.getTempDirectory());
        mFile.deleteOnExit();
        return new FileOutputStream(mFile);
    }

    /** The content, decoded. */
    @Override
    public InputStream getInputStream() throws MessagingException {
        try {
            return MimeUtility.getInputStreamForContentTransferEncoding(new FileInputStream(mFile),
                    mEncoding);
        } catch (IOException ioe) {
            throw new MessagingException("Unable to open body", ioe);
        }
    }

    /** The content, decoded; the same as getInputStream. */
    public InputStream getRawInputStream() throws MessagingException {
        return getInputStream();
    }

    @Override
    public void writeTo(OutputStream out) throws IOException, MessagingException {
        try (InputStream in = new FileInputStream(mFile)) {
            if (mEncoding != null) {
                IOUtils.copy(in, out);
                return;
            }
            Base64OutputStream base64Out = new Base64OutputStream(out, Base64.CRLF | Base64.NO_CLOSE);
            IOUtils.copy(in, base64Out);
            base64Out.close();
        }
    }

    /** The size of the stored bytes. */
    public int getSize() {
        return mFile == null ? 0 : (int) mFile.length();
    }
}
