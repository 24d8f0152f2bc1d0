package com.android.mail.ui;

import android.app.ListFragment;

/** The list of folders of an account. */
public class FolderListFragment extends ListFragment {
}
