package com.android.mail.ui;

import android.database.DataSetObserver;

import com.android.mail.providers.Folder;

/**
 * Gives access to the folder now shown and to its changes. An observer must be removed with the
 * same instance that was registered. A refresh can be marked as not started by the user.
 */
public interface FolderController {

    /**
     * Returns the current visible folder.
     * @return the current folder
     */
    Folder getFolder();

    /**
     * Register a data set observer for details about the currently selected folder.
     * To remove the data set observer, call
     * {@link #unregisterFolderObserver(android.database.DataSetObserver)}. To get the
     * current folder, call {@link #getFolder()}.
     *
     * @param observer The new observer to add.
     */
    void registerFolderObserver(DataSetObserver observer);

    /**
     * Remove a data set observer for details about the currently selected folder.
     *
     * @param observer The observer to remove. Please pass in the same observer that was passed
     *                 into {@link #registerFolderObserver(android.database.DataSetObserver)}.
     */
    void unregisterFolderObserver(DataSetObserver observer);

    /**
     * Requests a folder refresh.
     * @param isNonUserInitiated true if the request isn't user generated.
     */
    void requestFolderRefresh(boolean isNonUserInitiated);
}
