package com.huawei.work.email;

import com.android.mail.ui.AccountController;
import com.android.mail.ui.ActivityController;
import com.android.mail.ui.ConversationListCallbacks;
import com.android.mail.ui.ConversationUpdater;
import com.android.mail.ui.ErrorListener;
import com.android.mail.ui.FolderController;
import com.android.mail.ui.FolderSelector;

/**
 * Controller of the mail module on the main screen.
 */
public class EmailModuleController implements ActivityController, AccountController, ConversationListCallbacks,
        ConversationUpdater, ErrorListener, FolderController, FolderSelector {
    protected final EmailModule mModule;

    public EmailModuleController(EmailModule module) {
        mModule = module;
    }
}
