/*
 * Lists the email addresses of syncing accounts. A tap forwards to `FolderSelectionActivity` for
 * that account, which returns the shortcut to this activity's caller.
 */
package com.android.mail.ui;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.android.mail.providers.Account;
import com.android.mail.utils.AccountUtils;

/** Lets the user pick an account, then one of its folders, for a shortcut. */
public class MailboxSelectionActivity extends ListActivity {
    private Account[] mAccounts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAccounts = AccountUtils.getSyncingAccounts(this);
        // With no syncing accounts, the activity closes without a result.
        if (mAccounts == null || mAccounts.length == 0) {
            finish();
            return;
        }
        String[] names = new String[mAccounts.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = mAccounts[i].getEmailAddress();
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The caller's intent is copied and forwarded with `FLAG_ACTIVITY_FORWARD_RESULT`, so the
        // folder picker's result goes to the original caller.
        Intent intent = new Intent(getIntent()).setClass(this, FolderSelectionActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT)
                .putExtra(FolderSelectionActivity.EXTRA_ACCOUNT, mAccounts[position]);
        startActivity(intent);
        // Finishing here leaves the folder picker to answer the caller.
        finish();
    }
}
