/*
 * Offers a dialog of the folders that conversations can be moved to, then moves them. `show`
 * queries the account's folders in the background and keeps those that support moves and are not
 * the current folder. A tap runs `moveTo`, which writes the new mailbox key to each conversation's
 * URI off the main thread. Back on the UI thread, it clears the controller's selection and asks
 * the callback to refresh. Create instances through `getInstance`.
 */
package com.android.mail.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;

import com.android.mail.providers.Account;
import com.android.mail.providers.Conversation;
import com.android.mail.providers.Folder;
import com.android.mail.providers.UIProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Lets the user pick the folder to move conversations to: the account's folders that accept
 * moved mail, but the current one. The move is written to each conversation's row.
 */
public class FolderSelectionDialog {
    private final Activity mActivity;
    private final Account mAccount;
    private final ActivityController mController;
    private final Collection<Conversation> mTarget;
    private final Folder mCurrentFolder;
    private FolderController mMoveToCallback;

    private FolderSelectionDialog(Activity activity, Account account, ActivityController controller,
            Collection<Conversation> target, Folder currentFolder) {
        mActivity = activity;
        mAccount = account;
        mController = controller;
        // The targets are copied, so later changes to the caller's collection do not change what
        // is moved.
        mTarget = new ArrayList<>(target);
        mCurrentFolder = currentFolder;
    }

    /** The dialog, or null when there is nothing to move or no account to move within. */
    public static FolderSelectionDialog getInstance(Activity activity, Account account, ActivityController controller,
            Collection<Conversation> target, boolean isBatch, Folder currentFolder, boolean isMoveTo) {
        // A null activity, account or folder list URI, or a null or empty target, gives no dialog.
        if (activity == null || account == null || account.folderListUri == null || target == null
                || target.isEmpty()) {
            return null;
        }
        return new FolderSelectionDialog(activity, account, controller, target, currentFolder);
    }

    /** Told (to refresh its folder) once the move is written. */
    public void setMoveToCallback(FolderController callback) {
        mMoveToCallback = callback;
    }

    public void show() {
        ContentResolver resolver = mActivity.getContentResolver();
        new AsyncTask<Void, Void, List<Folder>>() {
            @Override
            protected List<Folder> doInBackground(Void... params) {
                List<Folder> folders = new ArrayList<>();
                try (Cursor c = resolver.query(mAccount.folderListUri, UIProvider.FOLDERS_PROJECTION, null, null, null)) {
                    while (c != null && c.moveToNext()) {
                        Folder folder = new Folder(c);
                        // Folders that do not accept moves, and the folder the conversations are
                        // in, are left out.
                        if (folder.isSupportMove() && !folder.equals(mCurrentFolder)) {
                            folders.add(folder);
                        }
                    }
                }
                return folders;
            }

            @Override
            protected void onPostExecute(List<Folder> folders) {
                // No dialog is shown if the activity is closing or no folder qualifies.
                if (mActivity.isFinishing() || folders.isEmpty()) {
                    return;
                }
                String[] names = new String[folders.size()];
                for (int i = 0; i < names.length; i++) {
                    names[i] = folders.get(i).name;
                }
                // `which` indexes the same list the names came from, so it selects the matching
                // `Folder`.
                new AlertDialog.Builder(mActivity)
                        .setItems(names, (dialog, which) -> moveTo(folders.get(which)))
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void moveTo(Folder folder) {
        ContentResolver resolver = mActivity.getContentResolver();
        ContentValues values = new ContentValues(1);
        // Each conversation row gets the chosen folder's id as its mailbox key.
        values.put(UIProvider.ConversationColumns.MAILBOX_KEY, folder.id);
        List<Conversation> targets = new ArrayList<>(mTarget);
        // Provider updates run on a pool thread, one `update` per conversation.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            for (Conversation conversation : targets) {
                // Conversations without a URI are skipped.
                if (conversation.uri != null) {
                    resolver.update(conversation.uri, values, null, null);
                }
            }
            // Selection and refresh touch the UI, so they run on the main thread after all updates
            // are done.
            mActivity.runOnUiThread(() -> {
                if (mController != null) {
                    mController.getSelectedSet().clear();
                }
                if (mMoveToCallback != null) {
                    mMoveToCallback.requestFolderRefresh(true);
                }
            });
        });
    }
}
