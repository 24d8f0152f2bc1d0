/*
 * Stages decrypted S/MIME message text in a temporary file and later moves it into the S/MIME
 * content provider. cacheMessage writes the text to a file under the shared temp directory, sets
 * mSecurity on the message and records the file's path in cachedMessageFileUri.
 * storeCachedMessageToContentProvider reads that path, copies the file to the provider URI built
 * from the message's mId, then deletes the file and clears the path. The path field is the only
 * state linking the two calls, so the store step finds nothing to do unless caching ran first.
 */
package com.android.emailcommon.security;

import android.content.ContentResolver;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.TempDirectory;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.EmailContent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

public final class SmimeCacheTools {
    private SmimeCacheTools() {
    }

    /**
     * Creates a uniquely named file in TempDirectory and writes the given text into it. Read and
     * write access are restricted to the owner. On IOException any partly created file is deleted
     * before the failure is rethrown as MessagingException. The stream is closed in finally on
     * every path.
     */
    private static File createTempFile(String decryptedText) throws MessagingException {
        FileOutputStream outputStream = null;
        File tempFile = null;
        try {
            tempFile = File.createTempFile("smime-message", ".cache",
                    TempDirectory.getTempDirectory());
            tempFile.setReadable(true, true);
            if (!tempFile.setWritable(true, true)) {
                LogUtils.warn("HwEmailTag", "setWritable failed");
            } else {
                outputStream = new FileOutputStream(tempFile);
                IOUtils.write(decryptedText, outputStream);
            }
            return tempFile;
        } catch (IOException e) {
            if (tempFile != null && tempFile.exists() && !tempFile.delete()) {
                LogUtils.warn("SmimeCacheTools", "Not able to delete file " + tempFile.getName());
            }
            throw new MessagingException("Failed to store cached smime message", e);
        } finally {
            IOUtils.closeQuietly(outputStream);
        }
    }

    /**
     * Null arguments or a null cached path make this a no-op. IO errors are logged, not thrown, so
     * a failure before the file is deleted leaves the path set on the message.
     */
    public static void storeCachedMessageToContentProvider(
            ContentResolver contentResolver, EmailContent.Message localMessage) {
        if (contentResolver == null || localMessage == null) {
            LogUtils.warn("SmimeCacheTools",
                    "storeCachedMessageToContentProvider->contentResolver or localMessage "
                            + "is null and return");
            return;
        }
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            if (localMessage.cachedMessageFileUri != null) {
                File sourceFile = new File(localMessage.cachedMessageFileUri);
                inputStream = new FileInputStream(sourceFile);
                outputStream = contentResolver.openOutputStream(
                        SmimeUtilities.getWriteSmimeUri(localMessage.mId));
                // The resolver may return a null stream, in which case the copy is skipped.
                if (outputStream != null) {
                    IOUtils.copy(inputStream, outputStream);
                }
                if (!sourceFile.delete()) {
                    LogUtils.warn("SmimeCacheTools",
                            "Not able to delete file " + sourceFile.getName());
                }
                // Clearing the path keeps a later call from reopening the deleted file.
                localMessage.cachedMessageFileUri = null;
            }
        } catch (IOException e) {
            LogUtils.warn("SmimeCacheTools",
                    "Failed to store cached message to SMIME content provider" + e);
        } finally {
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(outputStream);
        }
    }

    /**
     * If file creation fails, the MessagingException propagates and the message is left unchanged.
     */
    public static void cacheMessage(String content, EmailContent.Message message)
            throws MessagingException {
        File tempFile = createTempFile(content);
        message.mSecurity = 1;
        message.cachedMessageFileUri = tempFile.getPath();
    }
}
