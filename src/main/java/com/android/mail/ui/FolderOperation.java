/*
 * Pairs a folder with whether it is being added or removed, and tells whether a set of such
 * changes would be destructive when a given folder is added. isDestructive returns true if any
 * change removes that same folder, or if that folder is the trash and any change involves the
 * inbox, added or removed; a null collection gives false.
 */
package com.android.mail.ui;

import com.android.mail.providers.Folder;
import com.google.common.base.Objects;

import java.util.Collection;
import java.util.Collections;

public class FolderOperation {
    public boolean mAdd;
    public Folder mFolder;

    static {
        Collections.<FolderOperation>emptyList();
    }

    public FolderOperation(Folder folder, Boolean add) {
        mAdd = add;
        this.mFolder = folder;
    }

    public static boolean isDestructive(Collection<FolderOperation> operations, Folder folderToAdd) {
        if (operations == null) {
            return false;
        }
        for (FolderOperation operation : operations) {
            if (Objects.equal(operation.mFolder, folderToAdd) && !operation.mAdd) {
                return true;
            }
            if (folderToAdd != null && folderToAdd.isTrash() && operation.mFolder.isInbox()) {
                return true;
            }
        }
        return false;
    }
}
