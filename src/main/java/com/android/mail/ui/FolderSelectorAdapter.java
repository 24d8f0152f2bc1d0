/*
 * Adapts a folder cursor into checkable rows, read in full at construction. A row is checked when
 * its folder URI string is in the given set.
 */
package com.android.mail.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.android.mail.providers.Folder;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** The folders of a cursor to choose from, those already chosen (by URI) shown checked. */
public class FolderSelectorAdapter extends BaseAdapter {
    private final Context mContext;
    private final List<Folder> mFolders = new ArrayList<>();
    private final Set<String> mInitiallySelected;

    public FolderSelectorAdapter(Context context, Cursor folders, Set<String> initiallySelected, int displayType,
            String parentUri) {
        mContext = context;
        // Holds folder URI strings as produced by `folderUri.toString()`. It may be null, in which
        // case no row is checked.
        mInitiallySelected = initiallySelected;
        // All rows are read now, so later changes to the cursor do not change the list. An empty
        // or null cursor gives no rows.
        if (folders != null && folders.moveToFirst()) {
            do {
                mFolders.add(new Folder(folders));
            } while (folders.moveToNext());
        }
    }

    @Override
    public int getCount() {
        return mFolders.size();
    }

    @Override
    public Folder getItem(int position) {
        return mFolders.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mFolders.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CheckedTextView view = convertView instanceof CheckedTextView ? (CheckedTextView) convertView
                : (CheckedTextView) View.inflate(mContext, android.R.layout.simple_list_item_multiple_choice, null);
        Folder folder = mFolders.get(position);
        view.setText(folder.name);
        // A folder with a null URI is never checked.
        view.setChecked(mInitiallySelected != null && folder.folderUri != null
                && mInitiallySelected.contains(folder.folderUri.toString()));
        return view;
    }
}
