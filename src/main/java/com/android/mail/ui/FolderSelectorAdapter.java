package com.android.mail.ui;

/** Adapter of the folder selection dialog. */
public class FolderSelectorAdapter {
}
