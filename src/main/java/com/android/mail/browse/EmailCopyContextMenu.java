package com.android.mail.browse;

/** Context menu that copies an email address to the clipboard. */
public class EmailCopyContextMenu {
}
