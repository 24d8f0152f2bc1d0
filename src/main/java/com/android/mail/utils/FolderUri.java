package com.android.mail.utils;

/** A folder's URI. */
public class FolderUri {
}
