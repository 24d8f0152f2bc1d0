package com.android.mail.ui;

import com.android.mail.providers.Folder;

/** Receives the folder the user picked. */
public interface FolderSelector {
    void onFolderSelected(Folder folder);
}
