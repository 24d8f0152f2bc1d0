package com.android.mail.ui;

/** Shows a progress view while a conversation loads. */
public class ConversationViewProgressController {
}
