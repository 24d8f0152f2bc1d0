package com.android.mail.browse;

import com.android.mail.providers.Message;

/** A message as shown in a conversation view. */
public class ConversationMessage extends Message {
}
