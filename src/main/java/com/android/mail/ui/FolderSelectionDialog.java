package com.android.mail.ui;

/** Dialog to pick folders for conversations. */
public class FolderSelectionDialog {
}
