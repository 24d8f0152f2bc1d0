/*
 * Implements the S/MIME hooks, each doing its work only when S/MIME support was enabled at
 * construction. Secured messages are written to a per-account file through SmimeWriter. Their body
 * text, snippet and attachment rows are then cleared from the database. Deletion removes that file
 * and the stored certificate file name, for one message, for ids parsed from a selection, or for a
 * whole account along with its keystore file. fetchEasMessageFailed records a failed fetch result
 * in a shared map keyed by message id.
 */
package com.android.email.provider;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.android.email.security.SmimeController;
import com.android.email.security.SmimeWriter;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.security.SmimeUtilities;
import com.android.smime.SmimeSignature;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.emailcommon.utility.LabelUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;

public class HwEmailProviderSmimeExImpl extends HwEmailProviderSmimeEx {
    /**
     * Read once per instance, so a change to the S/MIME setting takes effect only for instances
     * created afterwards.
     */
    private boolean mIsSmimeEnabled = SmimeUtilities.isSmimeEnabled();

    /**
     * Removes both the S/MIME message file and the certificate file name for a secured message.
     */
    public void deleteCacheMessage(Context context, EmailContent.Message message) {
        if (mIsSmimeEnabled && message != null && message.isSecured()) {
            SmimeUtilities.deleteMessage(context, message.mAccountKey, message.mId);
            SmimeSignature.delCertFileName(context, message.mAccountKey, message.mId);
        }
    }

    public void deleteMessageAttachments(EmailProvider provider, Uri uri) {
        if (mIsSmimeEnabled && provider != null) {
            provider.deleteMessageAttachments(uri);
        }
    }

    /**
     * Returns the message id only when the bundle carries a non-zero "result" and a "messageId"
     * for a secured message whose mFlagLoaded is not 1. Every other path returns -1 without
     * touching the map.
     */
    public long fetchEasMessageFailed(EmailProvider provider, Bundle bundle) {
        long messageId = -1;
        if (!mIsSmimeEnabled || HwUtils.isConPagerDestroy()) {
            return -1;
        }
        int result = 0;
        if (bundle != null) {
            messageId = bundle.getLong("messageId", -1);
            result = bundle.getInt("result", 0);
        }
        // A result of 0 is treated as no failure, and a missing bundle leaves both values at their
        // defaults, so it lands here.
        if (provider == null || result == 0 || messageId == -1) {
            return -1;
        }
        EmailContent.Message message = provider.getMessageById(messageId);
        if (message == null || !message.isSecured() || message.mFlagLoaded == 1) {
            return -1;
        }

        // The entry replaces any earlier result stored for the same message id.
        HwUtils.getFetchEasMessageFailedMap().put(messageId, result);
        return messageId;
    }

    /**
     * Parses message ids from the first parenthesized list in the selection. For example,
     * "messageKey in (12, 15)" yields "12, 15", split into "12" and " 15" and trimmed. Each
     * secured message's file and certificate name are then deleted.
     */
    public void deleteSmimeFile(EmailProvider provider, String selection) {
        if (mIsSmimeEnabled && selection != null && selection.contains("messageKey")) {
            int idx1 = selection.indexOf("(");
            int idx2 = selection.indexOf(")");
            // A selection without a closing parenthesis after an opening one returns silently.
            if (idx1 >= 0 && idx2 > idx1) {
                try {
                    String messageIdStr = selection.substring(idx1 + 1, idx2);
                    if (TextUtils.isEmpty(messageIdStr)) {
                        LogUtils.warn("HwEmailProviderSmimeExImpl", "parse message id failed, idStr is empty");
                        return;
                    } else if (provider == null) {
                        LogUtils.warn("HwEmailProviderSmimeExImpl", "provider is null");
                        return;
                    } else {
                        String[] arrayIdStr = messageIdStr.split(",");
                        for (int i = 0; i < arrayIdStr.length; i++) {
                            EmailContent.Message message = provider.getMessageById(Long.parseLong(arrayIdStr[i].trim()));
                            if (message != null && message.isSecured()) {
                                SmimeUtilities.deleteMessage(provider.getContext(), message.mAccountKey, message.mId);
                                SmimeSignature.delCertFileName(provider.getContext(), message.mAccountKey, message.mId);
                            }
                        }
                        return;
                    }
                } catch (NumberFormatException e) {
                    LogUtils.error("HwEmailProviderSmimeExImpl", "parse message id failed," + e.getMessage());
                    return;
                }
            }
            return;
        }
        // Reached only when the feature is off, the selection is null, or it does not mention
        // messageKey.
        LogUtils.warn("HwEmailProviderSmimeExImpl", "deleteSmimeFile failed");
    }

    /**
     * A message with mId -1 is skipped, because the file name is derived from the id.
     */
    public void writeSecuredMessageToFile(EmailProvider provider, EmailContent.Message message) {
        if (provider == null || message == null) {
            LogUtils.warn("HwEmailProviderSmimeExImpl", "writeSecuredMessageToFile, provider or msg is null");
        } else if (mIsSmimeEnabled && message.isSecured() && !(message.mId == -1)) {
            FileOutputStream outputStream = null;
            Context context = provider.getContext();
            File dir = SmimeUtilities.getSmimeDirectory(context, message.mAccountKey);
            // Logs only when the directory was missing and mkdirs created it. A failed mkdirs logs
            // nothing and the write still goes ahead.
            if (!(dir.exists() || !dir.mkdirs())) {
                LogUtils.warn("HwEmailProviderSmimeExImpl", "File create success ");
            }
            try {
                File file = SmimeUtilities.getSmimeFilename(context, message.mAccountKey, message.mId);
                // Both permission calls use owner-only mode. A failed setWritable is logged but
                // does not stop the write.
                file.setReadable(true, true);
                if (!file.setWritable(true, true)) {
                    LogUtils.error("HwEmailProviderSmimeExImpl", "writeSecuredMessageToFile -> isWriteable false for the file");
                }
                outputStream = new FileOutputStream(file);
                SmimeWriter.write(context, message, outputStream);
                // After the file is written and labelled, the in-memory body fields are nulled and
                // saved. This keeps the message row's text out of the database.
                LabelUtils.setLabelS3WithSECE(context, file.getCanonicalPath());
                message.mText = null;
                message.mTextReply = null;
                message.mHtml = null;
                message.mHtmlReply = null;
                message.mIntroText = null;
                message.mSnippet = null;
                message.save(context);
                // Blanks the body columns in the Body table and deletes the message's attachment
                // rows. The secured file then holds the only copy of the content.
                ContentValues updateValues = new ContentValues();
                updateValues.put("htmlContent", "");
                updateValues.put("textContent", "");
                updateValues.put("htmlReply", "");
                updateValues.put("textReply", "");
                updateValues.put("introText", "");
                context.getContentResolver().update(EmailContent.Body.BODY_CONTENT_URI, updateValues, "messageKey = ?", new String[]{Long.toString(message.mId)});
                context.getContentResolver().delete(EmailContent.Attachment.ATT_CONTENT_URI, "messageKey=?", new String[]{Long.toString(message.mId)});
            } catch (MessagingException track) {
                LogUtils.error("HwEmailProviderSmimeExImpl", "write to local file failed, track:" + track);
            } catch (IOException e) {
                LogUtils.error("HwEmailProviderSmimeExImpl", "write to local file failed, track: IOException");
            } finally {
                // Runs on success and on both caught failures. A failure after the file was opened
                // leaves the database rows as they were.
                IOUtils.closeQuietly(outputStream);
            }
        }
    }

    /**
     * Removes the account's keystore file and every stored S/MIME message file for that account.
     */
    public void deleteAccountMimeData(Context context, long accountId) {
        if (mIsSmimeEnabled) {
            SmimeController.deleteKeystoreFile(context, accountId);
            SmimeUtilities.deleteAllMessages(context, accountId);
        }
    }
}
