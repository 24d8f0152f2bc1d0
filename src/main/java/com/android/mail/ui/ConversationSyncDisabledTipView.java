package com.android.mail.ui;

import android.content.Context;

/** List tip shown when sync is off for the account. */
public class ConversationSyncDisabledTipView extends ConversationTipsView {
}
