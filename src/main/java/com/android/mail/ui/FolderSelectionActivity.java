/*
 * Loads an account's folders off the main thread and lists their names. The tapped folder is
 * returned as a home screen shortcut with its name and an intent that opens the folder.
 */
package com.android.mail.ui;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.android.mail.providers.Account;
import com.android.mail.providers.Folder;
import com.android.mail.providers.UIProvider;
import com.android.mail.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/** Lets the user pick a folder of an account; returns a home screen shortcut that opens it. */
public class FolderSelectionActivity extends ListActivity {
    /**
     * Extra key carrying the `Account`. `MailboxSelectionActivity` uses it when it forwards here.
     */
    public static final String EXTRA_ACCOUNT = "account-shortcut";
    private Account mAccount;
    private final List<Folder> mFolders = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAccount = getIntent().getParcelableExtra(EXTRA_ACCOUNT);
        // Without an account or folder list URI, the activity finishes without setting a result.
        if (mAccount == null || mAccount.folderListUri == null) {
            finish();
            return;
        }
        new AsyncTask<Void, Void, List<Folder>>() {
            @Override
            protected List<Folder> doInBackground(Void... params) {
                List<Folder> folders = new ArrayList<>();
                // Try-with-resources closes the cursor. A null cursor gives an empty list.
                try (Cursor c = getContentResolver().query(mAccount.folderListUri, UIProvider.FOLDERS_PROJECTION,
                        null, null, null)) {
                    while (c != null && c.moveToNext()) {
                        folders.add(new Folder(c));
                    }
                }
                return folders;
            }

            @Override
            protected void onPostExecute(List<Folder> folders) {
                // `mFolders` and `names` share one order, so a list position indexes `mFolders`
                // directly.
                mFolders.addAll(folders);
                List<String> names = new ArrayList<>();
                for (Folder folder : folders) {
                    names.add(folder.name);
                }
                setListAdapter(new ArrayAdapter<>(FolderSelectionActivity.this,
                        android.R.layout.simple_list_item_1, names));
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Folder folder = mFolders.get(position);
        Intent shortcut = Utils.createViewFolderIntent(this, folder.folderUri.fullUri, mAccount);
        // The result carries the shortcut's intent and label, returned with `RESULT_OK`.
        Intent result = new Intent().putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcut)
                .putExtra(Intent.EXTRA_SHORTCUT_NAME, folder.name);
        setResult(RESULT_OK, result);
        finish();
    }
}
