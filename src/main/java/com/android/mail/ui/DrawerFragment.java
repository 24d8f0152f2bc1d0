/*
 * Folder list used as the navigation drawer: it sets the inherited drawer flag and lets at most
 * one row be checked.
 */
package com.android.mail.ui;

import android.widget.AbsListView;

/**
 * Drawer fragment
 */
public class DrawerFragment extends FolderListFragment {
    public DrawerFragment() {
        mIsDrawer = true;
    }

    @Override
    protected int getListViewChoiceMode() {
        return AbsListView.CHOICE_MODE_SINGLE;
    }
}
