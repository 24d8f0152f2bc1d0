package com.android.mail.ui;

/** Adapter of the folder list. */
public class FolderListCursorAdapter {
}
