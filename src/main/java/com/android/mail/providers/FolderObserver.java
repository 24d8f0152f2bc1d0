/*
 * Lets a subclass follow one FolderController's current folder. initialize registers this observer
 * and returns the folder at that moment, and each later change arrives as onChanged(Folder).
 * unregisterAndDestroy detaches the observer.
 */
package com.android.mail.providers;

import android.database.DataSetObserver;

import com.android.mail.ui.FolderController;

/** Follows the current folder of a FolderController and reports each change. */
public abstract class FolderObserver extends DataSetObserver {
    private FolderController mController;

    /** Starts observing and returns the current folder. */
    public Folder initialize(FolderController controller) {
        if (controller == null) {
            return null;
        }
        mController = controller;
        mController.registerFolderObserver(this);
        return mController.getFolder();
    }

    @Override
    public final void onChanged() {
        // Change notices are ignored before a successful initialize and after
        // unregisterAndDestroy.
        if (mController != null) {
            onChanged(mController.getFolder());
        }
    }

    public abstract void onChanged(Folder newFolder);

    public void unregisterAndDestroy() {
        if (mController != null) {
            mController.unregisterFolderObserver(this);
            mController = null;
        }
    }
}
