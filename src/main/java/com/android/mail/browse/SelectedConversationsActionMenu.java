package com.android.mail.browse;

/** Action mode menu for the selected conversations. */
public class SelectedConversationsActionMenu {
}
