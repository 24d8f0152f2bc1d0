package com.android.mail.ui;

import android.content.Context;

/** List tip shown when messages wait in the outbox. */
public class ConversationsInOutboxTipView extends ConversationTipsView {
}
