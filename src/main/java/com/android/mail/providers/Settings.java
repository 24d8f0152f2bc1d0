package com.android.mail.providers;

import android.database.Cursor;
import android.net.Uri;

import com.android.mail.providers.UIProvider.AccountColumns;

/** The display settings of an account, read from its account row. */
public class Settings {
    public final int mSnippetLines;
    public final boolean mConversationAggregation;
    public final int convListIcon;
    /** 1 when messages are shown fitted to the screen width. */
    public final int mOverViewMode;
    /** The folder URI of the account's inbox, or null. */
    public final Uri defaultInbox;
    /** The folder URI of the account's archive folder, or null. */
    public final Uri archiveFolderUri;

    public Settings(Cursor cursor) {
        mSnippetLines = CursorValues.getInt(cursor, AccountColumns.SNIPPET_LINES);
        mConversationAggregation = CursorValues.getBoolean(cursor,
                AccountColumns.CONVERSATION_AGGREGATION);
        convListIcon = CursorValues.getInt(cursor, AccountColumns.CONV_LIST_ICON);
        mOverViewMode = CursorValues.getInt(cursor, AccountColumns.OVERVIEW_MODE);
        defaultInbox = CursorValues.getUri(cursor, AccountColumns.DEFAULT_INBOX);
        archiveFolderUri = CursorValues.getUri(cursor, AccountColumns.ARCHIVE_FOLDER);
    }

    Settings(int snippetLines, boolean conversationAggregation, int icon, int overViewMode,
            Uri inbox, Uri archive) {
        mSnippetLines = snippetLines;
        mConversationAggregation = conversationAggregation;
        convListIcon = icon;
        mOverViewMode = overViewMode;
        defaultInbox = inbox;
        archiveFolderUri = archive;
    }
}
