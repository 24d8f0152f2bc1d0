/*
 * Activity contract that combines help, restriction, folder-drop, list-adapter, footer and to-top
 * callbacks with access to the folder controller.
 */
package com.android.mail.ui;

import com.android.mail.browse.ConversationListFooterView;
import com.huawei.mail.ui.ToTopOperations;

public interface ControllableActivity extends HelpCallback, RestrictedActivity, FolderItemView.DropHandler, AnimatedAdapter.Listener,
        ConversationListFooterView.FooterViewClickListener, ToTopOperations.ToTopListener {

    FolderController getFolderController();
}
