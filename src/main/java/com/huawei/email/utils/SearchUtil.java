package com.huawei.email.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.android.emailcommon.mail.Message;
import com.android.emailcommon.provider.EmailContent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Builds the URIs and selections of mail search: global search, voice assistant search and
 * server-side search.
 */
public final class SearchUtil {
    private static final String[] SERVER_ID_PROJECTION = {EmailContent.SyncColumns.SERVER_ID};

    private SearchUtil() {
    }

    /** The conversation row of a message found by the phone's global search. */
    public static Uri constructGlobalSearchDetailUri(long messageId, long mailboxId) {
        return EmailContent.CONTENT_URI.buildUpon().appendPath("uiconversation")
                .appendPath(Long.toString(messageId))
                .appendQueryParameter("mailbox_id", Long.toString(mailboxId)).build();
    }

    /** The provider's voice assistant search for keyword. */
    public static Uri buildHiVoiceSearchUri(String keyword) {
        return EmailContent.CONTENT_URI.buildUpon().appendPath("hivoicesearch")
                .appendQueryParameter("keyword", keyword).build();
    }

    /** The link the voice assistant opens to show one found message. */
    public static String buildHiVoiceSearchDetailUri(long accountId, long mailboxId, long messageId) {
        return new Uri.Builder().scheme("email").authority("hivoicesearchdetail")
                .appendQueryParameter("account_id", Long.toString(accountId))
                .appendQueryParameter("mailbox_id", Long.toString(mailboxId))
                .appendQueryParameter("message_id", Long.toString(messageId)).build().toString();
    }

    /** " column LIKE '%text%'", with text quoted and its wildcards escaped. */
    public static String constructLikeSql(String column, String text) {
        final String escaped = text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
        return " " + column + " LIKE " + DatabaseUtils.sqlEscapeString("%" + escaped + "%") + " ESCAPE '\\'";
    }

    /** "_id IN (1,2,3)", or NOT IN when isIn is false. */
    public static String constructInWhereClause(List<Long> ids, boolean isIn) {
        return constructInWhereClause(ids, isIn, EmailContent.RECORD_ID);
    }

    /** "column IN (1,2,3)", or NOT IN when isIn is false. */
    public static String constructInWhereClause(List<Long> ids, boolean isIn, String column) {
        final StringBuilder sb = new StringBuilder(column).append(isIn ? " IN (" : " NOT IN (");
        for (int i = 0; i < ids.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(ids.get(i).longValue());
        }
        return sb.append(')').toString();
    }

    /**
     * Drops the server's search hits that the mailbox already holds, so a server search shows
     * only what was not synced.
     */
    public static Message[] filterMessages(Context context, long accountId, Message[] remoteMessages,
            long mailboxId) {
        if (remoteMessages == null || remoteMessages.length == 0) {
            return remoteMessages;
        }
        final Set<String> localIds = new HashSet<>();
        try (Cursor c = context.getContentResolver().query(EmailContent.Message.MESSAGE_CONTENT_URI, SERVER_ID_PROJECTION,
                EmailContent.MessageColumns.ACCOUNT_KEY + "=? AND " + EmailContent.MessageColumns.MAILBOX_KEY + "=?",
                new String[] {Long.toString(accountId), Long.toString(mailboxId)}, null)) {
            while (c != null && c.moveToNext()) {
                localIds.add(c.getString(0));
            }
        }
        final List<Message> result = new ArrayList<>(remoteMessages.length);
        for (Message message : remoteMessages) {
            if (!localIds.contains(message.getUid())) {
                result.add(message);
            }
        }
        return result.toArray(new Message[0]);
    }
}
