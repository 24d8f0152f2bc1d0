/*
 * Default hooks for the mail action bar: the outbox menu layout is passed back unchanged and no
 * menu item is touched.
 */
package com.android.mail.ui;

import android.content.Context;
import android.view.Menu;

import com.android.mail.providers.Conversation;
import com.android.mail.providers.Folder;

public class HwCustMailActionBarView {

    public int getOutboxMenuLayout(int layout) {
        return layout;
    }

    public void displayEditForFailedLargeMsg(Context context, final Conversation conversation,
        Folder folder, Menu menu) {
    }
}
