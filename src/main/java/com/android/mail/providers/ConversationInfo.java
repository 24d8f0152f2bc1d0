package com.android.mail.providers;

import java.util.ArrayList;
import java.util.List;

/** The messages of a conversation, newest first. */
public class ConversationInfo {
    public final List<MessageInfo> messageInfos = new ArrayList<>();
}
