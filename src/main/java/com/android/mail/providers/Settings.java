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

    public Settings(Cursor cursor) {
        mSnippetLines = CursorValues.getInt(cursor, AccountColumns.SNIPPET_LINES);
        mConversationAggregation = CursorValues.getBoolean(cursor,
                AccountColumns.CONVERSATION_AGGREGATION);
        convListIcon = CursorValues.getInt(cursor, AccountColumns.CONV_LIST_ICON);
        mOverViewMode = CursorValues.getInt(cursor, AccountColumns.OVERVIEW_MODE);
        defaultInbox = CursorValues.getUri(cursor, AccountColumns.DEFAULT_INBOX);
    }

    Settings(int snippetLines, boolean conversationAggregation, int icon, int overViewMode,
            Uri inbox) {
        mSnippetLines = snippetLines;
        mConversationAggregation = conversationAggregation;
        convListIcon = icon;
        mOverViewMode = overViewMode;
        defaultInbox = inbox;
    }
}
