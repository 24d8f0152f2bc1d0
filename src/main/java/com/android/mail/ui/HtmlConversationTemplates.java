package com.android.mail.ui;

/** Builds the HTML of the conversation view. */
public class HtmlConversationTemplates {
}
