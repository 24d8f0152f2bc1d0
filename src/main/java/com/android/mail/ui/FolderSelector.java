package com.android.mail.ui;

/** Receives the folder the user picked. */
public interface FolderSelector {
}
