/*
 * Runs on an AsyncTask worker thread and walks every outbox mailbox that still holds messages. For
 * each one it clears the send-all-mail preference flag and queries the mailbox's "uirefresh"
 * provider URI. The outer cursor lists the mailbox ids, and each inner query is made and closed
 * right away. Errors in one mailbox's query are logged without stopping the loop over the rest.
 */
package com.huawei.email.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.AsyncTask;

import com.android.baseutils.LogUtils;
import com.android.email.provider.EmailProvider;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.android.mail.preferences.SendMessagePreferences;

public class EmailConnectivityTask extends AsyncTask<Void, Void, Void> {

    /**
     * Used for content resolver and preference access from the background thread.
     */
    final Context mContext;

    public EmailConnectivityTask(final Context context) {
        mContext = context;
    }

    @Override
    protected Void doInBackground(final Void... params) {
        syncOutbox();
        return null;
    }

    private void syncOutbox() {
        LogUtils.info("EmailConnectivityTask", "syncOutbox");
        Cursor c = null;
        try {
            // Outbox mailboxes (type 4) that still hold messages
            c = mContext.getContentResolver().query(Mailbox.CONTENT_URI, EmailContent.ID_PROJECTION,
                    "type = 4 and messageCount > 0", null, null);
            // Iterates with moveToFirst and isAfterLast, so an empty result simply skips the loop.
            c.moveToFirst();
            while (!c.isAfterLast()) {
                long mailboxId = c.getLong(0);
                // The refresh URI is built from the mailbox id read from the first projected
                // column.
                Uri uri = EmailProvider.uiUri("uirefresh", mailboxId);
                SendMessagePreferences.clearMailboxSendAllMailFlag(mContext, mailboxId);
                // Query the refresh uri of this mailbox
                try {
                    // The returned cursor is closed unread, so only the act of issuing the query
                    // matters here.
                    final Cursor cursor = mContext.getContentResolver().query(uri, null, null, null,
                            null);
                    if (cursor != null) {
                        cursor.close();
                    }
                } catch (final IllegalStateException | IllegalArgumentException | SQLException e) {
                    LogUtils.error("EmailConnectivityTask", "syncOutbox->Exception:", e);
                } catch (final Exception e) {
                    LogUtils.error("EmailConnectivityTask", "syncOutbox Unknown exception");
                }
                c.moveToNext();
            }
        } catch (final IllegalStateException | IllegalArgumentException | SQLException e) {
            LogUtils.error("EmailConnectivityTask", "syncOutbox->Exception:", e);
        } catch (final Exception e) {
            LogUtils.error("EmailConnectivityTask", "syncOutbox Unknown exception");
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
}
