/*
 * Default no-op hooks for the EML viewer's menu setup and item selection, which
 * HwCustEmlViewerImpl overrides.
 */
package com.android.mail.browse;

import android.content.Context;
import android.view.Menu;

import com.android.mail.providers.Account;

public class HwCustEmlViewer {
    public void setMenuOption(Menu menu, EmlViewerActivity activity) {
    }

    public void processItemSelection(int id, Account account, ConversationMessage message, Context context) {
    }
}
