package com.android.mail.ui;

/** The conversations selected in the list. */
public class ConversationSelectionSet {
}
