package com.android.mail.browse;

/** Shows conversations in a pager, one page per conversation of the list cursor. */
public class ConversationPagerController {
}
