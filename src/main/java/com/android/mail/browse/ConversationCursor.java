package com.android.mail.browse;

import android.database.AbstractCursor;

/** The conversations of a folder, with local changes applied before the provider reports them. */
public class ConversationCursor extends AbstractCursor {
}
