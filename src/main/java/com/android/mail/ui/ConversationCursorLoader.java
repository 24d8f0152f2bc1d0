package com.android.mail.ui;

import android.content.Loader;
import com.android.mail.browse.ConversationCursor;

/** Loads a ConversationCursor for a folder. */
public class ConversationCursorLoader extends Loader<ConversationCursor> {
}
