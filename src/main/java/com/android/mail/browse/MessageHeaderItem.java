package com.android.mail.browse;

/** The header of one message in the conversation view. */
public class MessageHeaderItem {
}
