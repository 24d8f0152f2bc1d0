package com.android.mail.browse;

/** Sends attachment commands (download, cancel, save) to the provider off the UI thread. */
public class AttachmentCommandHandler {
}
