package com.android.email2.ui;

import android.content.res.Configuration;

import com.android.mail.ui.MailboxSelectionActivity;
import com.huawei.pluginresources.LanguageInstallHelper;

/*
    Mailbox selection activity that refreshes plugin language resources on configuration changes.
 */
public class MailboxSelectionActivityEmail extends MailboxSelectionActivity {

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Resources are refreshed before the superclass handles the change, so anything it reloads
        // uses the updated language.
        LanguageInstallHelper.updateResources(this);
        super.onConfigurationChanged(newConfig);
    }
}
