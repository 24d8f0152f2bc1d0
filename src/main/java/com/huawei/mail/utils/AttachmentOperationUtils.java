/*
 * Updates attachment rows in the provider after a message fetch. updateAttachmentStatusIfNeeded
 * finds the stored message that matches a fetched MIME message through
 * getProviderMessageByMimeMessage. It then rewrites each attachment row for that account and
 * message with uiState 3 and a downloaded size copied from column 3 of the attachment projection.
 * Both methods log and swallow provider exceptions and close their cursors in finally.
 * isAutoDownloadPic decides whether pictures load automatically from the network type and the
 * display-pictures preference.
 */
package com.huawei.mail.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import com.android.baseutils.LogUtils;
import com.android.email.Preferences;
import com.android.email.provider.Utilities;
import com.android.emailcommon.mail.Message;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.huawei.emailcommon.utility.HwUtils;

public class AttachmentOperationUtils {
    /**
     * A private constructor stops instances being made; only the static methods are meant to be
     * called.
     */
    private AttachmentOperationUtils() {

    }

    public static void updateAttachmentStatusIfNeeded(
            Context context,
            Message message,
            Account account,
            Mailbox mailbox,
            int oldAutoDownloadOnFetchSetting) {
        // Only a previous auto-download-on-fetch setting of 1 goes on; any other value returns
        // before any lookup or query.
        if(1 != oldAutoDownloadOnFetchSetting) {
            return;
        }
        com.android.emailcommon.provider.EmailContent.Message fetchedMsg =
                getProviderMessageByMimeMessage(context, message, account, mailbox);

        ContentResolver cr = null;
        Cursor attachmentCursor = null;

        try {
            cr = context.getContentResolver();
            // A null lookup result, whether from no match or from a swallowed error, leaves the
            // attachments unchanged.
            if(fetchedMsg != null) {
                attachmentCursor =
                        cr.query(
                                EmailContent.Attachment.ATT_CONTENT_URI,
                                EmailContent.Attachment.getContentProjection(),
                                "accountKey=? AND messageKey=?",
                                new String[]{
                                        Long.toString(account.mId),
                                        Long.toString(fetchedMsg.mId)
                                },
                                null
                        );
                // Each row is updated by the id in column 0, appended to the attachment URI, with
                // one update call per row.
                if(attachmentCursor != null) {
                    // On an empty cursor, moveToFirst leaves isAfterLast true, so the loop body
                    // never runs.
                    attachmentCursor.moveToFirst();
                    while(!attachmentCursor.isAfterLast()) {
                        ContentValues cv = new ContentValues();
                        cv.put("uiState", 3);
                        // The downloaded size is the integer in column 3, in the column order of
                        // getContentProjection.
                        cv.put("uiDownloadedSize",
                                attachmentCursor.getInt(3)
                        );

                        final Uri attUri = EmailContent.Attachment.ATT_CONTENT_URI
                                .buildUpon().appendPath(attachmentCursor.getString(0))
                                .build();
                        LogUtils.debug("EmailGetAttachmentUtils",
                                "updateAttachmentStatusIfNeeded->"+
                                        "attachment update, attUri:"+attUri+"; cv.size:"+cv.size());
                        cr.update(attUri,cv,null,null);
                        attachmentCursor.moveToNext();
                    }
                }
            }
        } catch (IllegalArgumentException | SQLException e) {
            // An argument or SQL error stops the loop at the failing row, and rows already updated
            // stay updated.
            LogUtils.warn("EmailGetAttachmentUtils",
                    "updateAttachmentStatusIfNeeded-> after fetch, "+
                            "attachment need update but failed in updating!!");
        } catch (Exception e) {
            LogUtils.warn("EmailGetAttachmentUtils",
                    "updateAttachmentStatusIfNeeded Unknown exception");
        } finally {
            // The cursor is closed whether the loop finishes or throws.
            if(attachmentCursor != null) {
                attachmentCursor.close();
            }
        }
    }

    public static com.android.emailcommon.provider.EmailContent.Message
    getProviderMessageByMimeMessage(
            Context context,
            Message message,
            Account account,
            Mailbox mailbox) {
        Cursor cursor = null;
        com.android.emailcommon.provider.EmailContent.Message mailMessage =
                null;
        try {
            cursor =
                    Utilities.getProviderMessageByMimeMessage(context, message, account, mailbox);
            // Only the first matching row is read; moveToNext from the initial position lands on
            // it.
            if(cursor != null && cursor.moveToNext()) {
                mailMessage = EmailContent.getContent(
                        context, cursor, com.android.emailcommon.provider.EmailContent.Message.class
                );
                LogUtils.debug("EmailGetAttachmentUtils",
                        " getProviderMessageByMimeMessage-> after fetch, update "+
                                "attament in messageKey is "+mailMessage.mId);
            }
        } catch (IllegalArgumentException | SQLException e) {
            LogUtils.warn("EmailGetAttachmentUtils",
                    " getProviderMessageByMimeMessage-> after fetch, "+
                            "attachment need update but failed!!");
        } catch (Exception e) {
            LogUtils.warn("EmailGetAttachmentUtils",
                    " getProviderMessageByMimeMessage Unknown exception");
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        // The result is null when there is no cursor or no row, or when an exception occurred.
        return mailMessage;
    }

    public static boolean isAutoDownloadPic(Context context) {
        // Returns true without reading the preference when connectivityWithoutWIFI reports false
        // for the active network type. Otherwise pictures load automatically only when
        // getDisplayPictures is false.
        if (!HwUtils.connectivityWithoutWIFI(context,
                EmailConnectivityManager.getActiveNetworkType(context))) {
            return true;
        }
        return !(Preferences.getPreferences(context).getDisplayPictures());
    }

}
