/*
 * Shows the outbox name and count as a tip above other folders' conversation lists. Each list
 * update starts a background query of the account's folder list for the first outbox folder; when
 * its total count changes, the adapter is told to redraw. getShouldDisplayInList then shows the
 * tip only if the outbox holds messages and the list shown is not the outbox itself.
 */
package com.android.mail.ui;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.android.mail.browse.ConversationCursor;
import com.android.mail.providers.Account;
import com.android.mail.providers.Folder;
import com.android.mail.providers.UIProvider;

/** List tip shown while messages wait in the account's outbox; tapping it opens the outbox. */
public class ConversationsInOutboxTipView extends ConversationTipsView {
    private Account mAccount;
    private FolderSelector mFolderSelector;
    private Folder mOutbox;

    public ConversationsInOutboxTipView(Context context) {
        super(context);
    }

    public void bind(Account account, FolderSelector folderSelector) {
        mAccount = account;
        mFolderSelector = folderSelector;
    }

    @Override
    public void onUpdate(Folder folder, ConversationCursor cursor) {
        super.onUpdate(folder, cursor);
        // Without a folder list URI there is nothing to query, and the last outbox found stays.
        if (mAccount == null || mAccount.folderListUri == null) {
            return;
        }
        android.content.ContentResolver resolver = getContext().getContentResolver();
        new AsyncTask<Void, Void, Folder>() {
            @Override
            protected Folder doInBackground(Void... params) {
                try (Cursor c = resolver.query(mAccount.folderListUri, UIProvider.FOLDERS_PROJECTION, null, null, null)) {
                    // The cursor may be null; the first folder marked as outbox wins.
                    while (c != null && c.moveToNext()) {
                        Folder f = new Folder(c);
                        if (f.isOutbox()) {
                            return f;
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Folder outbox) {
                // Counts compare with a missing outbox taken as 0, so e.g. going from no outbox to
                // one with 0 messages does not redraw.
                boolean changed = (mOutbox == null ? 0 : mOutbox.totalCount) != (outbox == null ? 0 : outbox.totalCount);
                mOutbox = outbox;
                if (changed && mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean getShouldDisplayInList(int position) {
        mIsShown = mOutbox != null && mOutbox.totalCount > 0 && mFolder != null && !mFolder.isOutbox();
        if (mIsShown) {
            checkViews();
            mText.setText(mOutbox.name + " (" + mOutbox.totalCount + ")");
        }
        return mIsShown;
    }

    @Override
    protected void onTipsClick() {
        if (mFolderSelector != null && mOutbox != null) {
            mFolderSelector.onFolderSelected(mOutbox);
        }
    }

    @Override
    public void dismiss() {
        // Forgetting the outbox hides the tip until the next update finds it again.
        mOutbox = null;
        startDestroyAnimation();
    }
}
