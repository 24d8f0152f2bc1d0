package com.android.mail.ui;

import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;

import com.android.mail.adapter.DrawerItem;
import com.android.mail.content.ObjectCursor;
import com.android.mail.preferences.AccountPreferences;
import com.android.mail.providers.Account;
import com.android.mail.providers.Folder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the folder list adapters: reads the folders of an account's cursor into a tree (child
 * folders under their parents) and flattens it into the rows shown, following expanded parents.
 */
public abstract class FolderListCursorAdapter extends BaseAdapter {
    protected final Context mContext;
    protected ObjectCursor<Folder> mCursor;
    protected AccountPreferences mAccountPreferences;
    protected final List<Folder> mAllFolderList = new ArrayList<>();
    protected final Map<Long, Folder> mAllFolderMap = new HashMap<>();
    private Folder mLastFolder;

    protected FolderListCursorAdapter(Context context) {
        mContext = context;
    }

    public void setCurrentAccount(Account account) {
        mAccountPreferences = account == null ? null : new AccountPreferences(mContext, account.getEmailAddress());
    }

    public abstract void setCursor(ObjectCursor<Folder> cursor);

    public abstract void onExpanderClick(View view, Folder folder);

    /** Hooks of the drawer variants; none of them is called by the lists of this app. */
    public void destroy() {
    }

    public void notifyAllAccountsChanged() {
    }

    public Folder getDefaultInbox(Account account) {
        return null;
    }

    public int getItemType(DrawerItem item) {
        return 0;
    }

    /**
     * Reads mCursor into mAllFolderList and mAllFolderMap, links children to their parents, and
     * adds to out the top folders (all folders when flat), skipping hidden ones unless
     * includeHidden. The excluded folder, if any, is left out.
     */
    protected void recalculateListFolders(List<Folder> out, Folder excluded, boolean includeHidden, boolean flat) {
        mAllFolderList.clear();
        mAllFolderMap.clear();
        if (mCursor == null || !mCursor.moveToFirst()) {
            return;
        }
        do {
            Folder folder = mCursor.getModel();
            if (folder != null && !folder.equals(excluded)) {
                folder.childFolders.clear();
                mAllFolderList.add(folder);
                mAllFolderMap.put(folder.id, folder);
            }
        } while (mCursor.moveToNext());
        for (Folder folder : mAllFolderList) {
            Folder parent = folder.parentKey > 0 ? mAllFolderMap.get(folder.parentKey) : null;
            if (parent != null && !flat) {
                parent.childFolders.add(folder);
            } else if (includeHidden || folder.isVisible) {
                out.add(folder);
            }
        }
    }

    /** Adds folders to out, and below each expanded one its children, when followExpanded. */
    protected void setVisibleFolderList(List<Folder> out, List<Folder> folders, boolean followExpanded) {
        for (Folder folder : folders) {
            out.add(folder);
            if (folder.hasChildren && (folder.isExpanded || !followExpanded)) {
                setVisibleFolderList(out, folder.childFolders, followExpanded);
            }
        }
    }

    /** The last row draws no divider. */
    protected void dismissLastFolderDivider(List<Folder> folders) {
        mLastFolder = folders.isEmpty() ? null : folders.get(folders.size() - 1);
    }

    boolean isLastFolder(Folder folder) {
        return folder != null && folder == mLastFolder;
    }

    /** Nesting depth of a folder, for its indent. */
    int getDepth(Folder folder) {
        int depth = 0;
        for (Folder f = folder; f != null && f.parentKey > 0 && depth < 8; f = mAllFolderMap.get(f.parentKey)) {
            depth++;
        }
        return depth;
    }
}
