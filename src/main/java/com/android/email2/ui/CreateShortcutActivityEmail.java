/*
 * Forwards a create-shortcut request by reusing the launching intent: with exactly one syncing
 * account it retargets the intent to a folder picker and passes that account along, otherwise to a
 * mailbox picker, and then finishes itself.
 */
package com.android.email2.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.android.baseutils.LogUtils;
import com.android.mail.providers.Account;
import com.android.mail.ui.FolderSelectionActivity;
import com.android.mail.ui.MailboxSelectionActivity;
import com.android.mail.utils.AccountUtils;
import com.android.mail.utils.CurvedSideAdaptUtils;

public class CreateShortcutActivityEmail extends Activity {
    private static final String TAG = "CreateShortcutActivityEmail";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CurvedSideAdaptUtils.setDisplaySideModeAlways(getWindow());
        final Account[] accounts = AccountUtils.getSyncingAccounts(this);
        final Intent intent = getIntent();
        if (intent == null) {
            LogUtils.w(TAG, "intent is null. onCreate call finish and return.");
            finish();
            return;
        }
        // A null account array, or any count other than one, goes to the mailbox picker branch.
        if (accounts != null && accounts.length == 1) {
            intent.setClass(this, FolderSelectionActivity.class);
            // setFlags replaces any flags already on the intent. FORWARD_RESULT sends the picker's
            // result to this activity's caller, which matters because this activity finishes at
            // once. NO_HISTORY keeps the folder picker off the back stack.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            intent.setAction(Intent.ACTION_CREATE_SHORTCUT);
            intent.putExtra("account-shortcut", accounts[0]);
        } else {
            intent.setClass(this, MailboxSelectionActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        }
        startActivity(intent);
        finish();
    }
}
