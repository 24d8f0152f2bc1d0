/*
 * Exposes an attachment stored at a content URI as a message Body, read through the context's
 * ContentResolver. writeTo calls getInputStream and copies the content, base64-encoded, into the
 * caller's stream. It closes its own streams but leaves the caller's stream open.
 */
package com.android.email.mail.internet;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;
import android.util.Base64OutputStream;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.mail.Body;
import com.android.emailcommon.mail.MessagingException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

public class AttachmentBinaryBody implements Body {

    /**
     * Both fields are set once by the constructor; mContext supplies the ContentResolver that
     * opens mFileUri.
     */
    private Context mContext = null;
    private Uri mFileUri = null;

    public AttachmentBinaryBody(Context context, Uri fileUri){
        mContext = context;
        mFileUri = fileUri;
    }

    @Override
    public InputStream getInputStream() throws MessagingException {
        // Every call opens a new stream that the caller must close. A SecurityException is
        // reported with the URI authority, so a permission failure reads differently from an I/O
        // failure.
        try {
            return mContext.getContentResolver().openInputStream(mFileUri);
        } catch (IOException e) {
            throw new MessagingException("Unable to open body", e);
        } catch (SecurityException se) {
            throw new MessagingException("Permission Denial: " + mFileUri.getAuthority(), se);
        }
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        InputStream in = null;
        Base64OutputStream base64Out = null;
        try {
            in = getInputStream();
            // When the resolver yields no stream, nothing is written and no error is raised.
            if (in == null) {
                LogUtils.warn("AttachmentBinaryBody", "writeTo: InputStream is null, return directly!");
                return;
            }

            // NO_CLOSE keeps out open when base64Out is closed below, so the caller can keep
            // writing. CRLF ends each encoded line with carriage return and newline.
            base64Out = new Base64OutputStream(out, Base64.NO_CLOSE | Base64.CRLF);
            IOUtils.copy(in, base64Out);

        } catch (MessagingException me) {
            LogUtils.error("AttachmentBinaryBody", "unable to write attachment: " + me.getMessage());
            throw new IOException("unable to write attachment", me);
        } catch (Exception e) {
            LogUtils.error("AttachmentBinaryBody", "unable to write attachment unknown exception: ", e);
            if (e instanceof IOException) {
                throw (IOException) e;
            }
            throw new IOException("unable to write attachment", e);
        } finally {
            // Closing the encoder flushes its last buffered bytes and padding; a close failure is
            // only logged.
            if (base64Out != null) {
                try {
                    base64Out.close();
                } catch (IOException e) {
                    LogUtils.warn("AttachmentBinaryBody", e.toString());
                }
            }

            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    LogUtils.warn("AttachmentBinaryBody", e.toString());
                }
            }
        }
    }
}
